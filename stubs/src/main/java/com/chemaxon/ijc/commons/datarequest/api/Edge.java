// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

public final class Edge {

    private final DirectionType directionType;
    private final Vertex origin;
    private final Vertex destination;
    private final String srcFieldId;
    private final String destFieldId;

    public Edge(DirectionType directionType, Vertex origin, Vertex destination, String srcFieldId, String destFieldId) {
        this.directionType = directionType;
        this.origin = origin;
        this.destination = destination;
        this.srcFieldId = srcFieldId;
        this.destFieldId = destFieldId;
    }

    public DirectionType getDirectionType() {
        return directionType;
    }

    public Vertex getOrigin() {
        return origin;
    }

    public Vertex getDestination() {
        return destination;
    }

    public String getSrcFieldId() {
        return srcFieldId;
    }

    public String getDestFieldId() {
        return destFieldId;
    }
}
