// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A tree of entities joined by relationships, rooted at one entity. */
public final class DFDataTree extends DFItem {

    private final DFSchema schema;
    private final Vertex rootVertex;

    DFDataTree(DFSchema schema, String id, String name, DFEntity rootEntity) {
        super(id, name);
        this.schema = schema;
        this.rootVertex = new Vertex(rootEntity, null);
    }

    public Vertex getRootVertex() {
        return rootVertex;
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    public final class Vertex {

        private final DFEntity entity;
        private final Edge incomingEdge;
        private final List<Edge> edges = new CopyOnWriteArrayList<>();

        private Vertex(DFEntity entity, Edge incomingEdge) {
            this.entity = entity;
            this.incomingEdge = incomingEdge;
        }

        public DFEntity getEntity() {
            return entity;
        }

        public DFDataTree getDataTree() {
            return DFDataTree.this;
        }

        /** @return the edge from the parent, or null at the root */
        public Edge getIncomingEdge() {
            return incomingEdge;
        }

        public List<Edge> getEdges() {
            return edges;
        }

        /** Adds a child vertex for the relationship's destination entity; the source is on this vertex. */
        public Vertex addEdge(DFRelationship relationship) {
            Edge edge = new Edge(this, relationship.getDirection());
            edges.add(edge);
            return edge.destination;
        }

        @Override
        public String toString() {
            return entity.getName();
        }
    }

    public final class Edge {

        private final Vertex origin;
        private final Vertex destination;
        private final DFRelationship.Direction relationshipDir;

        private Edge(Vertex origin, DFRelationship.Direction relationshipDir) {
            this.origin = origin;
            this.relationshipDir = relationshipDir;
            this.destination = new Vertex(relationshipDir.getDestField().getEntity(), this);
        }

        public Vertex getOrigin() {
            return origin;
        }

        public Vertex getDestination() {
            return destination;
        }

        public DFRelationship.Direction getRelationshipDir() {
            return relationshipDir;
        }
    }
}
