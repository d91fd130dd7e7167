// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * A vertex of a data tree. Vertices are equal when their entity ids are, so separately built
 * vertices for the same tree vertex match.
 */
public final class Vertex {

    private final Entity entity;
    private Optional<Edge> incomingEdge = Optional.absent();
    private ImmutableList<Edge> edges = ImmutableList.of();

    public Vertex(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getEntityId() {
        return entity.getId();
    }

    public Optional<Edge> getIncomingEdge() {
        return incomingEdge;
    }

    public void setIncomingEdge(Optional<Edge> incomingEdge) {
        this.incomingEdge = incomingEdge;
    }

    public ImmutableList<Edge> getEdges() {
        return edges;
    }

    public void setEdges(ImmutableList<Edge> edges) {
        this.edges = edges;
    }

    /** Returns this vertex or the first descendant, depth first, with the entity id; else null. */
    public Vertex findVertex(String entityId) {
        if (getEntityId().equals(entityId)) {
            return this;
        }
        for (Edge edge : edges) {
            Vertex found = edge.getDestination().findVertex(entityId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vertex && getEntityId().equals(((Vertex) o).getEntityId());
    }

    @Override
    public int hashCode() {
        return getEntityId().hashCode();
    }

    @Override
    public String toString() {
        return "Vertex[" + getEntityId() + "]";
    }
}
