/*
 * Works out, for one vertex request in a tree of requests, which rows to fetch, how they link to
 * parent rows and which row is selected, and then builds the entity data response. A parent's
 * computeIDs must run before its children's, because a child copies the parent's ids and selection
 * and follows the relationship from them through RelationDataProvider. When the child's
 * destination field is not its id, mapping and selection stay pending until
 * computeIdMappingAndSelection sees the loaded rows. createResponse comes after computeIDs and
 * adds the field requests that children and the mapping need.
 */
package com.im.df.api.friend.data.request;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest.FieldRequest;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest.VertexRequest;
import com.chemaxon.ijc.commons.datarequest.api.Sort;
import com.chemaxon.ijc.commons.datarequest.api.Statistic;
import com.chemaxon.ijc.commons.datarequest.api.VertexRequestGroup;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.support.SortDirective;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class VertexRequestProcessor {

    private static final Logger LOG = Logger.getLogger(RelationalDataRequests.class.getName());
    private final VertexRequestProcessor parentVRP;
    private final VertexRequest vertexRequest;
    /**
     * Row ids for this vertex. They stay null until computeIDs assigns them, and createResponse
     * reads them.
     */
    private List<? extends Comparable<?>> ids;
    /**
     * ArrayListMultimap keeps duplicate child ids and their insertion order for each parent.
     */
    private final Multimap<Comparable<?>, Comparable<?>> parentIDToChildIDsMapping = ArrayListMultimap.create(); //<parentID,childID[]>
    /**
     * Filled only when the destination field is not the child id and the provider has parent data.
     * The child rows are matched to these values later, once data is loaded.
     */
    private final Multimap<Comparable<?>, Comparable<?>> destinationFieldValueToParentId = LinkedHashMultimap.create(); //<destinationFieldValue, parentID[]>
    /**
     * Computed selection; once set, it overrides the selection carried by the request.
     */
    private List<? extends Comparable<?>> selectedIds;
    /**
     * Candidate child ids related to the first selected parent, in the order found; the first one
     * present in the loaded rows becomes the selection.
     */
    private final List<Comparable<?>> selectedIdsList = Lists.newArrayList();
    private Exception exception;
    private final List<VertexRequestProcessor> childrenProcessedFromData = Lists.newArrayList();
    /**
     * First destination value related to the first selected parent; it is matched against loaded
     * rows to pick the selection.
     */
    private Comparable<?> selectedDestinationFieldValue;
    private final Direction direction;
    private final boolean destinationFieldIdInChild;
    private final RelationalDataRequests relDataRequests;

    VertexRequestProcessor(VertexRequestProcessor parentVRP, VertexRequest vertexRequest, RelationalDataRequests relDataRequests) {
        this.relDataRequests = relDataRequests;
        this.parentVRP = parentVRP;
        this.vertexRequest = Preconditions.checkNotNull(vertexRequest, "vertexRequest");
        this.direction = relDataRequests.getDirection(vertexRequest);
        destinationFieldIdInChild = relDataRequests.isDestinationFieldIdField(direction);
    }

    VertexRequest getVertexRequest() {
        return vertexRequest;
    }

    Direction getDirection() {
        return direction;
    }

    /**
     * False for a root request, whose direction is null.
     */
    boolean isDestinationFieldNotIdInChild() {
        return direction != null && !destinationFieldIdInChild;
    }

    /**
     * Data has to be retrieved when some child request is processed from it,
     * when the destination field in the child is not its id, or when there
     * are no selected ids.
     */
    boolean isProcessingDataNeeded() {
        return !childrenProcessedFromData.isEmpty() || isDestinationFieldNotIdInChild() || getSelectedIds() == null;
    }

    List<VertexRequestProcessor> getChildrenProcessedFromData() {
        return Collections.unmodifiableList(childrenProcessedFromData);
    }

    /**
     * Each dependent child follows its relationship from this source field, so this vertex must
     * load that field's values.
     */
    private List<DFField> getSourceFieldsProcessedFromData() {
        List<DFField> result = Lists.newArrayList();
        for (VertexRequestProcessor vrp : childrenProcessedFromData) {
            result.add(vrp.getDirection().getSrcField());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * some requests depends on each other. Child is depending on it's parent
     *
     * @param childVRP vrp processed from data (by parent)
     */
    void addDataProcessingRequest(VertexRequestProcessor childVRP) {
        childrenProcessedFromData.add(childVRP);
    }

    /**
     * Adds requests over the current ids, so it must run after computeIDs has set them.
     */
    private void addRequestForRequiredFields() {
        for (DFField srcField : getSourceFieldsProcessedFromData()) {
            vertexRequest.addFieldRequest(srcField.getId(), ids);
        }
        if (isDestinationFieldNotIdInChild()) {
            vertexRequest.addFieldRequest(direction.getDestField().getId(), ids);
        }
    }

    /**
     * A selection computed here takes precedence over the request's own.
     */
    private List<? extends Comparable<?>> getSelectedIds() {
        return selectedIds == null ? vertexRequest.getSelectedIds() : selectedIds;
    }

    void computeIDs() {
        computeIDs(null);
    }

    private DFDataTree getDataTree() {
        return this.relDataRequests.getDataTree();
    }

    /**
     * Derives ids by following the relationship from the parent's ids. Destination values are
     * gathered in first-seen order without duplicates and turned into primary keys by the
     * provider.
     */
    void computeIDs(RelationalData parentData) {
        // Cancellation leaves ids as they were, which is null if they were never set.
        if (relDataRequests.isCanceled()) {
            return;
        }
        Statistic vertexStatistic = null;
        if (this.relDataRequests.getStatistics() != null) {
            vertexStatistic = this.relDataRequests.getStatistics().getVertexStatistic(vertexRequest.getEntity().getId());
            vertexStatistic.setStartRetriveTime(System.currentTimeMillis());
        }
        LOG.log(Level.FINE, "Computing IDs for {0}", vertexRequest);
        try {
            List<? extends Comparable<?>> vertexRequestIDs = vertexRequest.getAllIDs();

            // With no explicit ids, the request's selected ids serve as the explicit list.
            if (vertexRequestIDs.isEmpty() && vertexRequest.getSelectedIds() != null && !vertexRequest.getSelectedIds().isEmpty()) {
                vertexRequestIDs = ImmutableList.copyOf(vertexRequest.getSelectedIds());
            }
            // Explicit ids are used as they are, unless the request asks to fetch ids for several
            // parents.
            if (!vertexRequestIDs.isEmpty() && !vertexRequest.wantsToFetchIDsForMultipleParents()) {
                ids = vertexRequestIDs;
                return;
            }
            // A root request with no explicit ids gets no rows.
            if (parentVRP == null) {
                ids = Collections.emptyList();
                return;
            }

            List<Comparable<?>> parentIds = Lists.newArrayList(parentVRP.ids); //parent vertex ids
            List<? extends Comparable<?>> parentSelectedIds = parentVRP.getSelectedIds(); //selected parent vertex ids
            Comparable<?> firstParentSelectedId = null;
            if (parentSelectedIds != null && !parentSelectedIds.isEmpty()) {
                firstParentSelectedId = parentSelectedIds.get(0);
            }
            //Parents are limited by parent selection
            if (parentSelectedIds != null && !vertexRequest.wantsToFetchIDsForMultipleParents()) {
                if (!parentSelectedIds.isEmpty()) {
                    parentIds = Lists.newArrayList(parentSelectedIds);
                } else { //parent selection is empty -> do nothing
                    ids = Collections.emptyList();
                    return;
                }
            }
            if (parentIds.isEmpty()) {
                ids = Collections.emptyList();
            } else {
                // Appends request ids that are not already parent ids, then caps the list.
                // Example: parents [1,2], request ids [2,3], max 2 -> [1,2,3] then [1,2].
                List<Comparable<?>> copyOfIds = Lists.newArrayList(vertexRequestIDs);
                copyOfIds.removeAll(parentIds);
                parentIds.addAll(copyOfIds);
                int maxNumberOfParents = Math.min(vertexRequest.getMaxNumberOfParentIDsDuringFetching(), parentIds.size());
                parentIds = parentIds.subList(0, maxNumberOfParents);
                RelationDataProvider rdp = new RelationDataProvider(parentData, getDataTree(), direction, getSortDirective(vertexRequest));
                Set<Comparable<?>> destinationFieldValues = Sets.newLinkedHashSet();
                // Candidates are collected only when no selection exists yet.
                boolean computeSelection = getSelectedIds() == null;
                for (Comparable<?> parentId : parentIds) {
                    for (Comparable<?> destinationFieldValue : rdp.getRelatedDestinationFieldValue(parentId)) {
                        destinationFieldValues.add(destinationFieldValue);
                        // Values are keyed for the later row matching only when they are not child
                        // ids and the parent data is present; otherwise they are already the child
                        // ids.
                        if (isDestinationFieldNotIdInChild() && rdp.containsParentData()) {
                            destinationFieldValueToParentId.put(destinationFieldValue, parentId);
                        } else {
                            parentIDToChildIDsMapping.put(parentId, destinationFieldValue);
                        }
                        // Only the first selected parent drives the child selection.
                        if (Objects.equal(firstParentSelectedId, parentId)) {
                            if (isDestinationFieldNotIdInChild()) {
                                if (selectedDestinationFieldValue == null) {
                                    selectedDestinationFieldValue = destinationFieldValue;
                                }
                            } else {
                                if (computeSelection) {
                                 selectedIdsList.add(destinationFieldValue);   
                                }
                            }
                        }
                    }
                }
                ids = rdp.getPrimaryKeys(destinationFieldValues);
            }
        } finally {
            // Runs on early returns too. The row count is the number of parent-child pairs and is
            // zero when values went to destinationFieldValueToParentId instead.
            if (vertexStatistic != null) {
                vertexStatistic.setEndRetrieveTime(System.currentTimeMillis());
                vertexStatistic.setRowsNumber(parentIDToChildIDsMapping.size());
            }
        }
    }

    /**
     * The data must contain the destination field column, which addRequestForRequiredFields
     * requests. Example: value "A" mapped to parents p1 and p2, and row r7 holds "A", gives p1->r7
     * and p2->r7.
     */
    void computeIdMappingAndSelection(RelationalData data) {
        // mapping: parentID -> childID[]
        if (isDestinationFieldNotIdInChild()) {
            // we have to fill parentIDToChildIDsMapping ourselves
            for (Comparable<?> rowId : data.rowIds()) {
                Comparable<?> destinationFieldValue = (Comparable<?>) data.value(rowId, direction.getDestField().getId());
                for (Comparable<?> parentId : destinationFieldValueToParentId.get(destinationFieldValue)) {
                    parentIDToChildIDsMapping.put(parentId, rowId);
                }
                // The first matching row wins, because getSelectedIds is no longer null after it
                // is set.
                if (destinationFieldValue.equals(selectedDestinationFieldValue) && getSelectedIds() == null) {
                    selectedIds = ImmutableList.of(rowId);
                }
            }
        } else {
            //select the first candidate ID that is a valid row ID
            if (getSelectedIds() == null) {
                // Walks the candidates in order and keeps the first one that is a loaded row id.
                Set<? extends Comparable<?>> validIDs = data.rowIds();
                for (Comparable<?> id : selectedIdsList) {
                    if (validIDs.contains(id)) {
                        selectedIds = ImmutableList.of(id);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns absent when the request has no fields, its entity is not in the schema, or none of
     * its fields exist.
     */
    Optional<EntityDataResponse> createResponse() {
        if (vertexRequest.getFields().isEmpty()) {
            return Optional.absent();
        }
        String entityId = vertexRequest.getEntity().getId();
        DFEntity entity = relDataRequests.getSchema().getEntities().findItemById(entityId);
        if (entity == null) {
            LOG.log(Level.INFO, "Entity with id: {0} doesn''t exist.", entityId);
            return Optional.absent();
        }
        // This changes the request before its field list is read, so the required fields are
        // included in the response.
        addRequestForRequiredFields();
        Set<DFField> requestedFields = Sets.newHashSet();
        int rowCount = 0;
        for (FieldRequest fieldRequest : vertexRequest.getFields()) {
            // Only fields with idsIndex -1 set the row count, and the largest count wins. Example:
            // counts 10 and 25 with 12 ids -> 25 capped to 12, so the first 12 ids are used.
            if (fieldRequest.getIdsIndex() == -1) {
                rowCount = Math.max(fieldRequest.getRowCount(), rowCount);
            }
            DFField field = entity.getFields().findItemById(fieldRequest.getFieldId());
            if (field == null) {
                LOG.log(Level.INFO, "field with id: {0} doesn''t exist in entity with id: {1}", new Object[]{fieldRequest.getFieldId(), entityId});
            } else {
                requestedFields.add(field);
            }
        }
        if (requestedFields.isEmpty()) {
            LOG.log(Level.INFO, "No fields to retrieve for: {0}", entityId);
            return Optional.absent();
        }
        List<Comparable<?>> idsSubset = Lists.newArrayList();
        rowCount = Math.min(rowCount, ids.size());
        if (rowCount > 0) {
            idsSubset.addAll(ids.subList(0, rowCount));
        }
        // The request's explicit ids follow the leading subset and may repeat ids already in it.
        idsSubset.addAll(vertexRequest.getAllIDs());

        return Optional.of(new EntityDataResponseImpl(getDataTree(), entity, idsSubset, requestedFields, parentIDToChildIDsMapping, relDataRequests.getStatistics()));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).
                add("vertexRequest", vertexRequest).
                toString();
    }

    /**
     * Sorting applies only when this request is its group's master vertex. A sort field missing
     * from the schema throws IllegalStateException out of computeIDs.
     */
    private SortDirective getSortDirective(VertexRequest vertexRequest) {
        VertexRequestGroup group = vertexRequest.getVertexRequestGroup();
        List<? extends Sort> sorts = group.getSorts();
        if (sorts.isEmpty() || group.getMasterVertex() != vertexRequest) {
            return SortDirective.EMPTY;
        }
        DFField[] fields = new DFField[sorts.size()];
        boolean[] ascendings = new boolean[sorts.size()];
        for (int fldIdx = 0; fldIdx < sorts.size(); fldIdx++) {
            Sort sort = sorts.get(fldIdx);
            String fieldId = sort.getFieldReference().getFieldId();
            DFField field = relDataRequests.getSchema().findItemById(fieldId, DFField.class);
            if (field == null) {
                throw new IllegalStateException("Field " + fieldId + " doesn't exist in schema " + relDataRequests.getSchema().getId());
            }
            fields[fldIdx] = field;
            // Any sort type other than ASCENDING is treated as descending.
            ascendings[fldIdx] = sort.getType() == Sort.SortType.ASCENDING;
        }
        return SortDirective.create(fields, ascendings);
    }

    /**
     * Kept only for callers to read back through getException; nothing else in this class uses it.
     */
    void setException(Exception e) {
        this.exception = e;
    }

    Optional<Exception> getException() {
        return Optional.<Exception>fromNullable(exception);
    }
}
