/*
 * Executes a RelationalDataRequest against a schema as a lazily pulled stream of per-vertex
 * EntityDataResponses, and adds static helpers that build such a request from a result set or wrap
 * a response with result filters. On the first pull, a processor is created for the root and for
 * each non-empty descendant vertex, and all of them are registered in idsComputationNeeded. Each
 * processor whose IDs are computed goes onto a blocking queue and leaves the map. The consumer
 * takes processors from the queue, builds their responses and computes non-M:N children from that
 * data, while M:N children are computed on a per-schema executor. An absent entry on the queue,
 * mapped to the NULL_EDR sentinel, ends the stream.
 */
package com.im.df.api.friend.data.request;

import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.Entity;
import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest.QEdge;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest.VertexRequest;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.Sort;
import com.chemaxon.ijc.commons.datarequest.api.Statistic;
import com.chemaxon.ijc.commons.datarequest.api.Statistics;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.chemaxon.ijc.commons.datarequest.api.VertexRequestGroup;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.data.filter.EntityDataResponseFilter;
import com.im.df.api.friend.data.filter.ResultsFilter;
import com.im.df.api.friend.data.filter.ResultsFilterRegistry;
import com.im.df.api.friend.data.filter.VertexResultsFilter;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes a {@link RelationalDataRequest}.
 *
 */
public final class RelationalDataRequests {
    
    private static final Logger LOG = Logger.getLogger(RelationalDataRequests.class.getName());
    private final DFSchema schema;
    private final RelationalDataRequest request;
    /**
     * Resolved on first use by getDataTree from the schema, using the request's data tree id.
     */
    private DFDataTree dataTree;
    /**
     * Carries computed processors in completion order; a processor whose computation failed is
     * queued with its exception, and an absent Optional marks the end.
     */
    private final BlockingQueue<Optional<VertexRequestProcessor>> queue = new LinkedBlockingQueue<Optional<VertexRequestProcessor>>();
    /**
     * Holds every vertex request whose IDs are not yet computed. It is synchronized because
     * executor threads and the consuming thread both remove entries, and it becoming empty
     * triggers the end marker.
     */
    private final Map<VertexRequest, VertexRequestProcessor> idsComputationNeeded = Collections.synchronizedMap(new HashMap<VertexRequest, VertexRequestProcessor>());
    /**
     * Written by cancel and read by the iterator, which may run on different threads.
     */
    private volatile boolean canceled;

    /**
     * End-of-stream sentinel compared by identity; only its statistic getters work, and the other
     * getters throw UnsupportedOperationException.
     */
    private final static EntityDataResponse NULL_EDR = new EntityDataResponse() {
        @Override
        public Entity getEntity() {
            throw notImpl();
        }

        @Override
        public RelationalData getData() {
            throw notImpl();
        }

        @Override
        public Multimap<Comparable<?>, Comparable<?>> getParentIDToChildIDsMapping() {
            throw notImpl();
        }

        private UnsupportedOperationException notImpl() {
            return new UnsupportedOperationException("cannot call");
        }

        @Override
        public Optional<Statistic> getVertexStatistic() {
            return Optional.absent();
        }

        @Override
        public Optional<Statistic> getEntityResponseStatistic() {
            return Optional.absent() ;
        }
    };
    /**
     * May be null; submit times are then not recorded.
     */
    private final Statistics statistics;

    RelationalDataRequests(DFSchema schema, RelationalDataRequest request, Statistics statistics) {
        this.schema = schema;
        this.request = request;
        this.statistics = statistics;
    }

    /**
     * The master vertex requests its id field restricted to masterIds. Each vertex in
     * entitiesToFields requests its fields: fields on a vertex of the master's entity are
     * restricted to masterIds, and others fetch all children for any number of parents. The
     * MultiEntityDataResponse over the collected vertices reports transitive vertices, and each of
     * these gets an unbounded id-field request. Both the request and that response are returned.
     */
    public static Pair<RelationalDataRequest, MultiEntityDataResponse> prepare(DFResultSet resultSet, 
            DFDataTree.Vertex masterVertex,
            List<? extends Comparable<?>> masterIds,
            SetMultimap<DFDataTree.Vertex, DFField> entitiesToFields) {
        
        DataTree dataTree = DFItemToItem.createDataTree(masterVertex.getDataTree());
        Vertex drMasterVertex = DFItemToItem.createVertex(masterVertex);
        RelationalDataRequest request = new RelationalDataRequest(dataTree, drMasterVertex);
        VertexRequest masterVertexRequest = request.getVertexRequest(drMasterVertex);
        masterVertexRequest.addFieldRequest(drMasterVertex.getEntity().getIdFieldId(), masterIds);
        Set<Vertex> vertices = new HashSet<Vertex>();
        vertices.add(drMasterVertex);
        for (DFDataTree.Vertex vertex : entitiesToFields.keySet()) {
            Vertex drVertex = DFItemToItem.createVertex(vertex);
            vertices.add(drVertex);
            VertexRequest vertexRequest = request.getVertexRequest(drVertex);
            // Sorting is taken from the result set only for non-root vertices; a null result set
            // skips it entirely.
            if (resultSet != null && resultSet.getRootVertexState().getVertex() != vertex) {
                DFResultSet.VertexState vertexState = resultSet.getVertexState(vertex);
                applySort(vertexState, request, vertexRequest);
            }
            String entityId = drVertex.getEntityId();
            for (DFField field : entitiesToFields.get(vertex)) {
                String fieldId = field.getId();
                // The comparison is by entity id, so any vertex over the master's entity is
                // restricted to masterIds, not only the master vertex itself.
                if (entityId.equals(drMasterVertex.getEntityId())) {
                    vertexRequest.addFieldRequest(fieldId, masterIds);
                } else {
                    addChildFieldRequest(vertexRequest, fieldId);
                }
            }
        }
        MultiEntityDataResponse medr = new MultiEntityDataResponse(dataTree, vertices);
        for (Vertex transitiveVertex : medr.getTransitiveVertices()) {
            VertexRequest vertexRequest = request.getVertexRequest(transitiveVertex);
            addChildFieldRequest(vertexRequest, transitiveVertex.getEntity().getIdFieldId());
        }
        return Pair.<RelationalDataRequest, MultiEntityDataResponse>of(request, medr);
    }

    /**
     * Integer.MAX_VALUE serves as an unbounded limit both for the values fetched and for the
     * number of parent ids used while fetching.
     */
    private static void addChildFieldRequest(VertexRequest vertexRequest, String fieldId) {
        vertexRequest.addFieldRequest(fieldId, Integer.MAX_VALUE);
        vertexRequest.setFetchIDsForMultipleParents();
        vertexRequest.setMaxNumberOfParentIDsDuringFetching(Integer.MAX_VALUE);
    }

    /**
     * The EMPTY directive is compared by identity and adds nothing. Each sort item's field is
     * located in the data tree relative to this vertex, and the sorts are added to the vertex's
     * group in the directive's order.
     */
    private static void applySort(DFResultSet.VertexState vertexState, RelationalDataRequest request, VertexRequest vertexRequest) {
        SortDirective sortDirective = vertexState.getSort();
        if (sortDirective == SortDirective.EMPTY) {
            return;
        }
        VertexRequestGroup vertexRequestGroup = vertexRequest.getVertexRequestGroup();
        for (SortDirective.Item sortItem : sortDirective.getSorts()) {
            Sort.SortType sortType = sortItem.isAscending() ? Sort.SortType.ASCENDING : Sort.SortType.DESCENDING;
            DFField field = sortItem.getField();
            DFDataTree.Vertex fVertex = DIFUtilities.findEntityInDataTree(vertexState.getVertex(), field.getEntity());
            request.getVertexRequest(DFItemToItem.createVertex(fVertex));
            vertexRequestGroup.addSort(Sort.of(new FieldReference(field.getEntity().getId(), field.getId()), sortType));
        }
    }

    /**
     * Filtering happens lazily: each response is wrapped only when the returned iterator reaches
     * it.
     */
    public static RelationalDataResponse filterResponse(RelationalDataResponse response, final DFResultSet resultSet) {
        return new RelationalDataResponseFiltered(response.getResponses(), resultSet);
    }

    public static RelationalDataResponse filterResponse(RelationalDataResponse response, final DFSchema schema, final ResultsFilter filter) {
        return new RelationalDataResponseFiltered(response.getResponses(), schema, filter);
    }

    /**
     * Returns at once; no IDs are computed until the first call to next or hasNext on
     * getResponses.
     */
    public static RelationalDataResponse process(DFSchema schema, RelationalDataRequest request, Statistics statistics) {
        return new RelationalDataRequests(schema, request, statistics).new RelationalDataResponseImpl();
    }

    /**
     * Blocks until a processor or the end marker arrives. A stored computation failure is rethrown
     * here, on the consuming thread, as IllegalStateException. An interrupt restores the interrupt
     * flag and returns the sentinel, which ends iteration.
     */
    private Optional<? extends EntityDataResponse> nextEntityDataResponse() {
        try {
            Optional<VertexRequestProcessor> vrpOptional = queue.take();
            if (vrpOptional.isPresent()) {
                VertexRequestProcessor vrp = vrpOptional.get();
                Optional<Exception> exception = vrp.getException();
                if (exception.isPresent()) {
                    throw new IllegalStateException("Exception on retrieving ids.", exception.get());
                }
                Optional<EntityDataResponse> response = vrp.createResponse();
                if(vrp.isProcessingDataNeeded()) {
                    // Non-M:N children are computed at this point, after the parent's response
                    // exists, because their IDs come from that response's data.
                    retrieveChildEntityIDsFromResponse(vrp, response);
                }
                return response;
            } else {
                return Optional.of(NULL_EDR);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            LOG.log(Level.INFO, "Interrupted while polling next VRP from the queue.");
            return Optional.of(NULL_EDR);
        }
    }

    /**
     * With an absent response or null data, children compute their IDs without data. Each child is
     * then queued and removed from the map through processCalculatedVRP, so the same end-marker
     * rule applies to it.
     */
    private void retrieveChildEntityIDsFromResponse(VertexRequestProcessor vrp, Optional<EntityDataResponse> response) {
        RelationalData data = response.isPresent() ? response.get().getData() : null;
        if (data != null) {
            vrp.computeIdMappingAndSelection(data);
        }
        for(VertexRequestProcessor childVRP : vrp.getChildrenProcessedFromData()) {
            if(data == null) {
                childVRP.computeIDs();
            } else {
                childVRP.computeIDs(data);
            }            
            processCalculatedVRP(childVRP);
        }
    }
    
    /**
     * Runs inline for the root and on an executor thread for M:N children. On failure the
     * processor is queued with its exception but stays in idsComputationNeeded, so no end marker
     * follows it; the consumer instead throws when it takes that processor.
     */
    private void computeIDsRecursively(final VertexRequestProcessor vrp) {
        try {
            vrp.computeIDs();
        } catch (Exception e) {
            vrp.setException(e);
            putIntoQueue(Optional.of(vrp));
            return;
        }
        processCalculatedVRP(vrp);
    }
    
    private boolean isManyToManyRelationship(DFRelationship.Direction dir) {
        return dir != null && dir.getType() == DFRelationship.Type.MANY_TO_MANY;
    }
    
    boolean isDestinationFieldIdField(DFRelationship.Direction dir) {
        return dir != null && dir.getDestField().equals(dir.getDestField().getEntity().getIdField());
    }

    /**
     * The processor is queued before it leaves the map, so it always precedes the end marker.
     * Example: a root with two non-M:N children A and B. Queuing the root leaves {A, B}; the
     * consumer then queues A, leaving {B}; queuing B empties the map and puts the end marker after
     * B.
     */
    private void processCalculatedVRP(VertexRequestProcessor vrp) {

        putIntoQueue(Optional.of(vrp));
        
        // Initiate the processing of child nodes.
        Preconditions.checkState(idsComputationNeeded.remove(vrp.getVertexRequest()).equals(vrp), "IDs already computed?");
        if (idsComputationNeeded.isEmpty()) {
            putIntoQueue(Optional.<VertexRequestProcessor>absent());
        }
        for (QEdge edge : vrp.getVertexRequest().getEdges()) {
            VertexRequest destination = edge.getDestination();
            // Skip empty vertexes.
            if (destination.getFields().isEmpty() && destination.getEdges().isEmpty()) {
                continue;
            }
            final VertexRequestProcessor childVRP = idsComputationNeeded.get(edge.getDestination());
            // Only M:N children are submitted to the executor; the others are computed from this
            // processor's data in retrieveChildEntityIDsFromResponse, and may already be computed
            // and gone from the map once this processor is queued.
            if(childVRP == null || !isManyToManyRelationship(childVRP.getDirection())) {
                continue;
            }
            // The submit time is recorded before submission, so the vertex statistic includes time
            // spent waiting in the executor.
            initVertexSubmitTime(destination);
            DataRequestExecutors.forSchema(getSchema()).submit(new Runnable() {
                @Override
                public void run() {                    
                    computeIDsRecursively(childVRP);
                }
            });
        }
    }
    
    /**
     * Registers the whole non-empty subtree before any computation starts, so the map cannot empty
     * while some processor is still pending. Non-M:N children become data-processing requests of
     * their parent; M:N children are not, and are submitted from processCalculatedVRP instead. A
     * skipped empty vertex also skips its whole subtree.
     */
    private void initIDsComputationNeeded(VertexRequestProcessor vrp) {
        idsComputationNeeded.put(vrp.getVertexRequest(), vrp);
        VertexRequest vertex = vrp.getVertexRequest();
        for (QEdge edge : vertex.getEdges()) {
            VertexRequest destination = edge.getDestination();
            // Skip empty vertexes.
            if (destination.getFields().isEmpty() && destination.getEdges().isEmpty()) {
                continue;
            }
            VertexRequestProcessor childVRP = new VertexRequestProcessor(vrp, edge.getDestination(), this);
            if(!isManyToManyRelationship(getDirection(destination))) {
                vrp.addDataProcessingRequest(childVRP);
            }
            initIDsComputationNeeded(childVRP);
        }        
    }

    /**
     * Searches the DF data tree depth-first from the root for the first edge leading to this
     * vertex's entity. If an entity appears under several vertices, the first match in that order
     * decides. The result is null when no edge leads to the entity, as for the root entity.
     */
    DFRelationship.Direction getDirection(VertexRequest vertexRequest) {
        DFDataTree dataTree = getDataTree();
        String currentEntId = vertexRequest.getEntity().getId();
        DFDataTree.Edge dfEdge = findEdge(dataTree.getRootVertex(), currentEntId);
        return dfEdge != null ? dfEdge.getRelationshipDir() : null;
    }

    private DFDataTree.Edge findEdge(DFDataTree.Vertex vertex, String currentEntId) {
        for(DFDataTree.Edge dfEdge : vertex.getEdges()) {
            if(dfEdge.getDestination().getEntity().getId().equals(currentEntId)) {
                return dfEdge;
            } else {
                DFDataTree.Edge foundEdge = findEdge(dfEdge.getDestination(), currentEntId);
                if(foundEdge != null) {
                    return foundEdge;
                }
            }
        }
        return null;
    }

    /**
     * On interrupt the item is dropped rather than queued; the interrupt flag is restored and the
     * event is logged.
     */
    private void putIntoQueue(Optional<VertexRequestProcessor> vrp) {
        try {
            queue.put(vrp);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            LOG.log(Level.INFO, "Interrupted while putting VRP into the queue.");
        }
    }

    private void initVertexSubmitTime(VertexRequest destination) {
        if(statistics != null) {
            Statistic vertexStatistic = statistics.getVertexStatistic(destination.getEntity().getId());
            vertexStatistic.setSubmitTime(System.currentTimeMillis());
        }
    }

    DFSchema getSchema() {
        return schema;
    }

    RelationalDataRequest getRequest() {
        return request;
    }

    boolean isCanceled() {
        return canceled;
    }

    Statistics getStatistics() {
        return statistics;
    }

    DFDataTree getDataTree() {
        if(dataTree == null) {
            dataTree = getSchema().getDataTrees().findItemById(request.getDataTreeId());
        }
        return dataTree;
    }

    /**
     * Inner class tied to the enclosing instance, so all iterators share its queue, map and cancel
     * flag.
     */
    private final class RelationalDataResponseImpl implements RelationalDataResponse {

        @Override
        public Iterator<EntityDataResponse> getResponses() {
            return new AbstractIterator<EntityDataResponse>() {
                private boolean firstTime = true;

                @Override
                protected EntityDataResponse computeNext() {
                    if (canceled) {
                        LOG.log(Level.INFO, "RelationalDataRequest canceled: {0}", request);
                        return endOfData();
                    }
                    if (firstTime) {
                        firstTime = false;
                        VertexRequestProcessor root = new VertexRequestProcessor(null, request.getRootVertexRequest(), RelationalDataRequests.this);
                        initIDsComputationNeeded(root);
                        initVertexSubmitTime(root.getVertexRequest());
                        computeIDsRecursively(root);
                    }
                    Optional<? extends EntityDataResponse> resp = nextEntityDataResponse();
                    if (resp.isPresent()) {
                        EntityDataResponse edr = resp.get();
                        return edr == NULL_EDR ? endOfData() : edr;
                    } else {
                        return computeNext();
                    }
                }
            };
        }

        @Override
        public void cancel() {
            canceled = true;
        }
    }

    /**
     * Passes through each original response, wrapping it with the VertexResultsFilter for its
     * entity when one exists. Its cancel does nothing and does not reach the original response.
     */
    private static final class RelationalDataResponseFiltered implements RelationalDataResponse {

        private final Iterator<EntityDataResponse> originalResponses;
        private final DFSchema schema;
        private final ResultsFilter filter;

        private RelationalDataResponseFiltered(Iterator<EntityDataResponse> originalResponses, DFResultSet resultSet) {
            // The filter comes from the registry for this result set and may be null; next then
            // returns every response unchanged.
            this(originalResponses, resultSet.getDataTree().getSchema(), ResultsFilterRegistry.getInstance().getFilter(resultSet));
        }

        private RelationalDataResponseFiltered(Iterator<EntityDataResponse> originalResponses, DFSchema schema, ResultsFilter filter) {
            this.originalResponses = originalResponses;
            this.schema = schema;
            this.filter = filter;
        }

        @Override
        public void cancel() {
        }

        @Override
        public Iterator<EntityDataResponse> getResponses() {
            return new Iterator<EntityDataResponse>() {
                @Override
                public boolean hasNext() {
                    return originalResponses.hasNext();
                }

                @Override
                public EntityDataResponse next() {
                    EntityDataResponse origResponse = originalResponses.next();
                    if (filter != null) {
                        DFEntity entity = schema.getEntities().findItemById(origResponse.getEntity().getId());
                        VertexResultsFilter f = filter.getFilterForEntity(entity);
                        if (f != null) {
                            return EntityDataResponseFilter.create(origResponse, f);
                        }
                    }
                    return origResponse;
                }
            };
        }
    }
}
