/*
 * Serves one entity's rows for a data request. The constructor copies the ids and fields and at
 * once submits a background task to the schema's executor, which reads the rows through the
 * entity's data provider. getData blocks on that task and returns its result.
 * getParentIDToChildIDsMapping uses the row ids that were read to drop child ids that have no row.
 * The optional statistics record when the read started and ended, when data was first asked for,
 * when that first wait ended, and how many rows came back. The data and the mapping are guarded by
 * separate locks, and mappingLock is taken first when both are held.
 */
package com.im.df.api.friend.data.request;

import com.chemaxon.ijc.commons.datarequest.api.DataRequestException;
import com.chemaxon.ijc.commons.datarequest.api.Entity;
import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.ImmutableRelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.Statistic;
import com.chemaxon.ijc.commons.datarequest.api.Statistics;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;

/**
 * Provides reading for the request of an entity data, caches retrieved data and
 * contains an info about entity dependencies (cached read data can be
 * interrupted)
 *
 */
public final class EntityDataResponseImpl implements EntityDataResponse {

    private static final Logger LOG = Logger.getLogger(EntityDataResponseImpl.class.getName());

    private final DFDataTree dataTree;

    private final DFEntity dfEntity;

    private final Entity entity;

    /**
     * Duplicates are dropped while first-seen order is kept, so ids [3, 1, 3, 2] become [3, 1, 2];
     * this order is also the row order of the data.
     */
    private final LinkedHashSet<? extends Comparable<?>> ids;

    private final ImmutableSet<? extends DFField> requiredFields;

    /**
     * Written by the background task in readData and read in getData under dataLock; it is null
     * until the task has finished.
     */
    @GuardedBy("dataLock")
    private RelationalData data;

    private final Future<RelationalData> dataFuture;

    @GuardedBy("mappingLock")
    private Multimap<Comparable<?>, Comparable<?>> parentIDToChildIDsMapping;

    /**
     * Set once the mapping has been filtered; after that the filtered multimap is returned as it
     * is.
     */
    private boolean mappingFiltered = false;

    private final Object dataLock = new Object();

    private final Object mappingLock = new Object();

    // statistics
    private final Optional<Statistic> entityResponseStatistic;

    private final Optional<Statistic> vertexStatistic;

    /**
     * Creates a new response that contains a data for the given entity and
     * entity vertex.
     *
     * @param dataTree Data tree
     * @param entity entity for which data should be retrieved
     * @param ids entity ids for which data should be retrieved
     * @param requiredFields fields of the entity for which the data should be
     * retrieved
     * @param parentIDToChildIDsMapping maping between parents IDs with children
     * IDs
     * @param statistics statistics. If specified shall be not null and contains
     * entries for the useful Statistics types and this entity and vertex.
     */
    public EntityDataResponseImpl(DFDataTree dataTree, DFEntity entity, List<? extends Comparable<?>> ids, Set<? extends DFField> requiredFields, Multimap<Comparable<?>, Comparable<?>> parentIDToChildIDsMapping, Statistics statistics) {
        // An empty field set is rejected here with IllegalStateException, before any field is
        // assigned or any task is submitted.
        Preconditions.checkState(!requiredFields.isEmpty(), "Attempt to call with empty required fields'");
        this.dataTree = dataTree;
        this.dfEntity = entity;
        this.entity = DFItemToItem.createEntity(entity);
        this.ids = Sets.newLinkedHashSet(ids);
        Preconditions.checkArgument(!requiredFields.isEmpty(), "requiredFields");
        this.requiredFields = ImmutableSet.<DFField>copyOf(requiredFields);
        this.parentIDToChildIDsMapping = parentIDToChildIDsMapping;
        if (statistics != null) {
            // Both statistics are looked up by the entity id, so the statistics object must hold
            // entries for that id.
            this.entityResponseStatistic = Optional.of(statistics.getEntityResponseStatistic(entity.getId()));
            this.vertexStatistic = Optional.of(statistics.getVertexStatistic(entity.getId()));
        } else {
            this.entityResponseStatistic = Optional.absent();
            this.vertexStatistic = Optional.absent();
        }
        // The read starts as soon as the object is built, on the schema's pool. It uses the fields
        // assigned above, so this must stay the last step.
        dataFuture = DataRequestExecutors.forSchema(entity.getSchema()).submit(new DataTask());
    }

    @Override
    public Optional<Statistic> getVertexStatistic() {
        return this.vertexStatistic;
    }

    @Override
    public Optional<Statistic> getEntityResponseStatistic() {
        return this.entityResponseStatistic;
    }

    @Override
    public RelationalData getData() throws DataRequestException {
        synchronized (dataLock) {
            if (null == data) {
                // The start access time is set only while it is still -1, so only the first call
                // that has to wait records it.
                if (entityResponseStatistic.isPresent() && entityResponseStatistic.get().getStartAccessTime() == -1) {
                    entityResponseStatistic.get().setStartAccessTime(System.currentTimeMillis());
                }
                try {
                    // Only a call that finds data still null waits on the task and returns its
                    // result. Later calls find the data the task stored and return it directly.
                    return dataFuture.get(); // blocking call
                } catch (InterruptedException ex) {
                    LOG.log(Level.INFO, "Execution of task for " + entity + " interrupted.", ex);
                    // After an interrupt the flag is restored and the interrupt is thrown as a
                    // failure, not returned as empty data.
                    Thread.currentThread().interrupt();
                    throw new DataRequestException(ex);
                } catch (ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Execution of task for " + entity + " failed", ex);
                    throw new DataRequestException(ex);
                } finally {
                    // End access time and row count are recorded once, whether the wait succeeded
                    // or threw. The count reads the field the task filled and is 0 if that field
                    // is still null.
                    if (entityResponseStatistic.isPresent() && entityResponseStatistic.get().getEndAccessTime() == -1) {
                        entityResponseStatistic.get().setEndAccessTime(System.currentTimeMillis());
                        int numberOfRows = data == null ? 0 : data.numberOfRows();
                        entityResponseStatistic.get().setRowsNumber(numberOfRows);
                    }
                }
            }
            // Reached only when data was already non-null on entry.
            return data != null ? data : ImmutableRelationalData.empty();
        }
    }

    @Override
    public Multimap<Comparable<?>, Comparable<?>> getParentIDToChildIDsMapping() {
        synchronized (mappingLock) {
            if (!mappingFiltered) {
                // filter that contains in values only ids for wich rows were retrived
                Set<? extends Comparable<?>> validIDs = getData().rowIds();
                Multimap<Comparable<?>, Comparable<?>> filteredParentIDToChildIDsMapping = ArrayListMultimap.create();
                for (Map.Entry<Comparable<?>, Comparable<?>> entry : parentIDToChildIDsMapping.entries()) {
                    if (validIDs.contains(entry.getValue())) {
                        filteredParentIDToChildIDsMapping.put(entry.getKey(), entry.getValue());
                    }
                }
                parentIDToChildIDsMapping = filteredParentIDToChildIDsMapping;
                mappingFiltered = true;
            }
            return parentIDToChildIDsMapping;
        }
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    private void readData() {
        if (this.entityResponseStatistic.isPresent()) {
            this.entityResponseStatistic.get().setStartRetriveTime(System.currentTimeMillis());
        }
        // The data provider is looked up on each read, from the entity.
        final DFEntityDataProvider edp = DFEntityDataProviders.find(dfEntity);
        logRequest();

        DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(NbBundle.getMessage(EntityDataResponseImpl.class, "LBL_getDataProgressbar") + " " + entity.getName(), false);

        Map<Comparable<?>, Map<String, Object>> readData = null;
        try {
            // The ids are passed in request order. The progress feedback is finished in the
            // finally block even when the provider throws.
            readData = edp.getData(dataTree, ImmutableList.copyOf(ids), requiredFields, env);
        } finally {
            env.getFeedback().finish();
        }
        // A null result from the provider counts as no rows.
        final Set<Comparable<?>> rowIds = readData == null ? Collections.<Comparable<?>>emptySet() : readData.keySet();

        try {
            if (!rowIds.isEmpty()) {
                Preconditions.checkState(!ids.isEmpty(), "Ids should not be empty.");
                // Rows are put in the order of the requested ids, keeping only the ids the
                // provider returned. For example, ids [3, 1, 2] with rows for 1 and 3 give [3, 1].
                final List<Comparable<?>> idsCopy = new ArrayList<Comparable<?>>(rowIds.size());
                for (final Comparable<?> id : ids) {
                    if (rowIds.contains(id)) {
                        idsCopy.add(id);
                    }
                }
                // Fails if the provider returned a row id that was not requested. The exception
                // reaches getData as an ExecutionException and is rethrown there as
                // DataRequestException.
                Preconditions.checkState(idsCopy.size() == rowIds.size(), "Sorted rowIds should have the same size.");
                final ImmutableRelationalData.Builder dataBuilder = ImmutableRelationalData.builder(idsCopy, Iterables.transform(requiredFields, DFItems.Functions.toIDs()));
                for (final Comparable<?> rowId : idsCopy) {
                    Map<String, Object> rowData = readData.get(rowId);
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, "  data for id {0} have been read:", rowId);
                    }
                    for (final DFField field : requiredFields) {
                        final String fieldId = field.getId();
                        // A field missing from a row's map is stored as null.
                        final Object value = rowData.get(fieldId);
                        logFieldData(field, value);
                        dataBuilder.putValue(rowId, fieldId, value);
                    }
                }
                data = dataBuilder.build();
            }
        } finally {
            // When there are no rows or the read fails, data is set to the empty result, so a task
            // that has ended never leaves it null.
            if (null == data) {
                data = ImmutableRelationalData.empty();
            }
        }
        // This is not in a finally block, so the end retrieve time stays unset when the read
        // throws.
        if (this.entityResponseStatistic.isPresent()) {
            this.entityResponseStatistic.get().setEndRetrieveTime(System.currentTimeMillis());
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("entity", getEntity())
                .toString();
    }

    /**
     * Logs request for debugging purposes.
     */
    private void logRequest() {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, "processing request for entity: {0}", entity.getName());
            LOG.log(Level.FINEST, "  required fields: {0}", Iterables.transform(requiredFields, DFItems.Functions.toNames()));
            LOG.log(Level.FINEST, "  required ids: {0}", ids);
        }
    }

    /**
     * Logs data for given field for debugging purposes.
     *
     * @param field field for the data logging
     * @param value value of the date for the logging
     */
    private static void logFieldData(DFField field, Object value) {
        if (LOG.isLoggable(Level.FINEST)) {
            // A non-null structure value is logged as a placeholder instead of its content.
            final Object sValue = DFFields.isStructure(field) && value != null ? "<non-null structure value>" : value;
            LOG.log(Level.FINEST, "  {0} -> {1}\n", new Object[]{field.getName(), sValue});
        }
    }

    /**
     * Runs on the schema's pool, and the value it returns is the same object that readData stored
     * in data.
     */
    private final class DataTask implements Callable<RelationalData> {

        @Override
        public RelationalData call() throws Exception {
            readData();
            return data;
        }
    }
}
