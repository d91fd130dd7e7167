/*
 * Fills a RelationalDataRequest to fetch the given fields for a list of master row IDs. The master
 * vertex's ID field is restricted to those IDs, and each field is requested on its entity's
 * vertex, with the ID list on the master and only the ID count elsewhere. Vertices the data tree
 * reports as missing from the collected set then get their ID fields requested the same way. The
 * VertexState overload only unwraps its vertex.
 */
package com.im.df.api.friend.data;

import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.request.DFItemToItem;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class DFViewDataRequests {

    private DFViewDataRequests() {
    }

    public static void prepareRequest(RelationalDataRequest request, DFResultSet.VertexState masterVS,
                    Collection<? extends DFField> fields, List<? extends Comparable<?>> masterIDs) {
        prepareRequest(request, masterVS.getVertex(), fields, masterIDs);
    }

    public static void prepareRequest(RelationalDataRequest request, DFDataTree.Vertex masterV,
                    Collection<? extends DFField> fields, List<? extends Comparable<?>> masterIDs) {
        // Collects every vertex touched so far, and the set form drops repeats when several fields
        // share an entity.
        ImmutableSet.Builder<Vertex> vertices = ImmutableSet.builder();

        Vertex masterVertex = DFItemToItem.createVertex(masterV);
        RelationalDataRequest.VertexRequest qMasterVertex = request.getVertexRequest(masterVertex);
        qMasterVertex.addFieldRequest(masterV.getEntity().getIdField().getId(), masterIDs);
        vertices.add(masterVertex);

        for (DFField field : fields) {
            Vertex fieldVertex = masterVertex.findVertex(field.getEntity().getId());
            vertices.add(fieldVertex);
            RelationalDataRequest.VertexRequest vertexRequest = request.getVertexRequest(fieldVertex);
            if (fieldVertex.equals(masterVertex)) {
                vertexRequest.addFieldRequest(field.getId(), masterIDs);
            } else {
                addXTo1Descendant(vertexRequest, field.getId(), masterIDs.size());
            }
        }

        DataTree dataTree = DFItemToItem.createDataTree(masterV.getDataTree());
        Set<Vertex> additionalVertices = dataTree.findMissingTransitiveVertices(vertices.build());
        for (Vertex fieldVertex : additionalVertices) {
            // Fails with IllegalStateException if the master is reported missing, since it was
            // already requested with its IDs above.
            Preconditions.checkState(!fieldVertex.equals(masterVertex), "not master vertex");

            RelationalDataRequest.VertexRequest vertexRequest = request.getVertexRequest(fieldVertex);
            addXTo1Descendant(vertexRequest, fieldVertex.getEntity().getIdFieldId(), masterIDs.size());
        }
    }

    /**
     * Requests fieldID from a non-master vertex; for example, with 3 master IDs it asks for the
     * field with 3, caps parent IDs at 3 and enables fetching IDs across several parents.
     */
    private static void addXTo1Descendant(RelationalDataRequest.VertexRequest vertexRequest, String fieldID,
                    int masterIDsCount) {
        vertexRequest.addFieldRequest(fieldID, masterIDsCount);
        vertexRequest.setMaxNumberOfParentIDsDuringFetching(masterIDsCount);
        vertexRequest.setFetchIDsForMultipleParents();
    }
}
