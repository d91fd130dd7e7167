// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request for data of a data tree. It mirrors the tree: one vertex request per tree vertex,
 * found by entity id, and one edge per tree edge. Processing starts at the master vertex, or at
 * the tree root when there is none.
 */
public final class RelationalDataRequest {

    private final String dataTreeId;
    private final Map<String, VertexRequest> vertexRequests = new HashMap<>();
    private final VertexRequest rootVertexRequest;

    public RelationalDataRequest(DataTree dataTree) {
        this(dataTree, null);
    }

    public RelationalDataRequest(DataTree dataTree, Vertex master) {
        this.dataTreeId = dataTree.getId();
        VertexRequest treeRoot = mirror(dataTree.getRootVertex());
        this.rootVertexRequest = master == null ? treeRoot : vertexRequests.get(master.getEntityId());
    }

    private VertexRequest mirror(Vertex vertex) {
        ImmutableList.Builder<QEdge> edges = ImmutableList.builder();
        for (Edge edge : vertex.getEdges()) {
            edges.add(new QEdge(mirror(edge.getDestination())));
        }
        VertexRequest vertexRequest = new VertexRequest(vertex.getEntity(), edges.build());
        vertexRequests.put(vertex.getEntityId(), vertexRequest);
        return vertexRequest;
    }

    public String getDataTreeId() {
        return dataTreeId;
    }

    /** The request of the tree vertex with the vertex's entity id, or null. */
    public VertexRequest getVertexRequest(Vertex vertex) {
        return vertexRequests.get(vertex.getEntityId());
    }

    public VertexRequest getRootVertexRequest() {
        return rootVertexRequest;
    }

    @Override
    public String toString() {
        return "RelationalDataRequest[dataTree=" + dataTreeId + ", root=" + rootVertexRequest + "]";
    }

    /**
     * What to fetch for one vertex: field requests, each tied to an ids list or to a row count,
     * plus limits for fetching ids through the parent.
     */
    public static final class VertexRequest {

        private final Entity entity;
        private final ImmutableList<QEdge> edges;
        private final VertexRequestGroup vertexRequestGroup = new VertexRequestGroup(this);
        private final List<FieldRequest> fields = new ArrayList<>();
        private final List<List<? extends Comparable<?>>> idsLists = new ArrayList<>();
        private List<? extends Comparable<?>> selectedIds;
        private boolean fetchIDsForMultipleParents;
        private int maxNumberOfParentIDsDuringFetching = Integer.MAX_VALUE;

        private VertexRequest(Entity entity, ImmutableList<QEdge> edges) {
            this.entity = entity;
            this.edges = edges;
        }

        public Entity getEntity() {
            return entity;
        }

        public List<QEdge> getEdges() {
            return edges;
        }

        public VertexRequestGroup getVertexRequestGroup() {
            return vertexRequestGroup;
        }

        public synchronized List<FieldRequest> getFields() {
            return ImmutableList.copyOf(fields);
        }

        /** Requests the field for the given ids; the same list instance shares one ids index. */
        public synchronized void addFieldRequest(String fieldId, List<? extends Comparable<?>> ids) {
            int idsIndex = 0;
            while (idsIndex < idsLists.size() && idsLists.get(idsIndex) != ids) {
                idsIndex++;
            }
            if (idsIndex == idsLists.size()) {
                idsLists.add(ids);
            }
            fields.add(new FieldRequest(fieldId, idsIndex, ids.size()));
        }

        /** Requests the field for the first rowCount rows reached through the parent. */
        public synchronized void addFieldRequest(String fieldId, int rowCount) {
            fields.add(new FieldRequest(fieldId, -1, rowCount));
        }

        /** All ids lists concatenated in order, without repeats. */
        public synchronized List<? extends Comparable<?>> getAllIDs() {
            Set<Comparable<?>> all = new LinkedHashSet<>();
            for (List<? extends Comparable<?>> ids : idsLists) {
                all.addAll(ids);
            }
            return new ArrayList<>(all);
        }

        public synchronized List<? extends Comparable<?>> getSelectedIds() {
            return selectedIds;
        }

        public synchronized void setSelectedIds(List<? extends Comparable<?>> selectedIds) {
            this.selectedIds = selectedIds;
        }

        public synchronized void setFetchIDsForMultipleParents() {
            fetchIDsForMultipleParents = true;
        }

        public synchronized boolean wantsToFetchIDsForMultipleParents() {
            return fetchIDsForMultipleParents;
        }

        public synchronized int getMaxNumberOfParentIDsDuringFetching() {
            return maxNumberOfParentIDsDuringFetching;
        }

        public synchronized void setMaxNumberOfParentIDsDuringFetching(int maxNumberOfParentIDsDuringFetching) {
            this.maxNumberOfParentIDsDuringFetching = maxNumberOfParentIDsDuringFetching;
        }

        @Override
        public synchronized String toString() {
            return "VertexRequest[" + entity.getId() + ", fields=" + fields.size() + ", idsLists=" + idsLists.size() + "]";
        }
    }

    /** One requested field; idsIndex is -1 when the request is tied to a row count, not ids. */
    public static final class FieldRequest {

        private final String fieldId;
        private final int idsIndex;
        private final int rowCount;

        private FieldRequest(String fieldId, int idsIndex, int rowCount) {
            this.fieldId = fieldId;
            this.idsIndex = idsIndex;
            this.rowCount = rowCount;
        }

        public String getFieldId() {
            return fieldId;
        }

        public int getIdsIndex() {
            return idsIndex;
        }

        public int getRowCount() {
            return rowCount;
        }

        @Override
        public String toString() {
            return fieldId;
        }
    }

    /** An edge of the request, leading to the request of the edge's destination vertex. */
    public static final class QEdge {

        private final VertexRequest destination;

        private QEdge(VertexRequest destination) {
            this.destination = destination;
        }

        public VertexRequest getDestination() {
            return destination;
        }
    }
}
