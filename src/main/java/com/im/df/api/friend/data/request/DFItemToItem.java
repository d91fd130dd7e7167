package com.im.df.api.friend.data.request;

import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.DirectionType;
import com.chemaxon.ijc.commons.datarequest.api.Edge;
import com.chemaxon.ijc.commons.datarequest.api.Entity;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;

/**
 * Utility for conversion of <code>DFItem</code>s to <code>Item</code>s.
 *
 */
public final class DFItemToItem {

    private DFItemToItem() {
    }

    /**
     * Creates <code>DataTree</code> corresponding to the given
     * <code>DFDataTree</code>.
     *
     * @param dt an <code>DFDataTree</code>
     * @return created data tree
     */
    public static DataTree createDataTree(DFDataTree dt) {
        // The whole vertex graph is built recursively from the root before the tree exists, so a
        // cycle in the source tree would recurse without end.
        final DataTree dataTree = new DataTree(dt.getId(), createVertex(dt.getRootVertex()));
        dataTree.setDescription(dt.getDescription());
        dataTree.setName(dt.getName());
        return dataTree;
    }

    /**
     * Creates <code>Entity</code> corresponding to the given
     * <code>DFEntity</code>.
     *
     * @param dfEntity an <code>DFEntity</code>
     * @return created entity
     */
    public static Entity createEntity(DFEntity dfEntity) {
        // Only the ID field's id is carried over; other fields of the entity are not copied into
        // the Entity.
        final Entity entity = new Entity(dfEntity.getId(), dfEntity.getIdField().getId());
        entity.setName(dfEntity.getName());
        entity.setDescription(dfEntity.getDescription());
        return entity;
    }

    /**
     * Creates a root <code>Vertex</code> corresponding to the given
     * <code>Vertex</code>.
     *
     * @param dfVertex a root <code>Vertex</code>.
     * @return created root vertex
     */
    public static Vertex createVertex(DFDataTree.Vertex dfVertex) {
        // A null parent marks the root, which therefore gets no incoming edge.
        return createVertex(dfVertex, null, null);
    }

    /**
     * Creates a <code>Vertex</code> corresponding to the given
     * <code>DFDataTree.Vertex</code> together with an incoming edge connecting
     * this <code>Vertex</code> with the parent <code>Vertex</code> (passed as
     * parameter).
     *
     * <p>
     * This method (rather than other <code>createVertex</code> method) should be
     * used if the parent vertex and the corresponding edge's
     * <code>DirectionType</code> are known.</p>
     *
     * @param dfVertex created <code>DFDataTree.Vertex</code>
     * @param parentVertex a parent <code>Vertex</code>.
     * @param inDirectionType a <code>DirectionType</code> of the edge that
     * connects created <code>Vertex</code> with the parent.
     * @return a vertex for the given <code>DFDataTree.Vertex</code>
     */
    private static Vertex createVertex(DFDataTree.Vertex dfVertex, final Vertex parentVertex, final DirectionType inDirectionType) {
        // Each call converts the entity afresh, so a DFEntity reached by several paths yields
        // separate Entity objects.
        final Vertex vertex = new Vertex(createEntity(dfVertex.getEntity()));
        // Non-root vertices must have an incoming edge on the DF side; it supplies the source and
        // destination join field ids.
        if (parentVertex != null) {
            DFDataTree.Edge incomingEdge = dfVertex.getIncomingEdge();
            DFRelationship.Direction relationshipDir = incomingEdge.getRelationshipDir();
            DFField srcField = relationshipDir.getSrcField();
            DFField destField = relationshipDir.getDestField();
            // The direction type comes from the caller, computed from the parent's outgoing edge,
            // not from this vertex's incoming edge.
            final Edge edge = new Edge(inDirectionType, parentVertex, vertex, srcField.getId(), destField.getId());
            vertex.setIncomingEdge(Optional.of(edge));
        }
        final ImmutableList.Builder<Edge> outgoingEdges = ImmutableList.builder();
        for (DFDataTree.Edge outgoingDFEdge : dfVertex.getEdges()) {
            // The child is built first with this vertex as parent, and its incoming edge is reused
            // as this vertex's outgoing edge, so both ends share one Edge object.
            final Vertex target = createVertex(outgoingDFEdge.getDestination(), vertex, createDirectionType(outgoingDFEdge.getRelationshipDir()));
            // The get() is safe because a non-null parent always sets the incoming edge.
            outgoingEdges.add(target.getIncomingEdge().get());
        }
        vertex.setEdges(outgoingEdges.build());
        return vertex;
    }

    /**
     * Creates <code>DirectionType</code> corresponding to the given direction
     * type.
     *
     * @param relationshipDir an <code>DFRelationship.Direction</code>
     * @return created direction type
     */
    private static DirectionType createDirectionType(DFRelationship.Direction relationshipDir) {
        // The mapping is one to one by name; a new relationship type must be added here or it
        // fails with IllegalArgumentException.
        switch (relationshipDir.getType()) {
            case MANY_TO_MANY:
                return DirectionType.MANY_TO_MANY;
            case MANY_TO_ONE:
                return DirectionType.MANY_TO_ONE;
            case ONE_TO_MANY:
                return DirectionType.ONE_TO_MANY;
            case ONE_TO_ONE:
                return DirectionType.ONE_TO_ONE;
            default:
                throw new IllegalArgumentException("Invalid direction type: " + relationshipDir.getType());
        }
    }
}
