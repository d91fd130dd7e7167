/*
 * Wraps an entity data response so that its rows and its parent-to-child ID mapping are cut down
 * to the row IDs a per-vertex filter lets through. The entity and both statistics pass through
 * unchanged. A Filter supplies the passing IDs, or null to mean no filtering. The default
 * FilterImpl gets them by querying the schema's data provider and caches them, so the data and the
 * mapping share one result. Each filtered view is built on first request under its own lock and
 * then kept.
 */
package com.im.df.api.friend.data.filter;

import com.chemaxon.ijc.commons.datarequest.api.DataRequestException;
import com.chemaxon.ijc.commons.datarequest.api.Entity;
import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.Statistic;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.commons.util.ListSplitters;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

public final class EntityDataResponseFilter implements EntityDataResponse {
    
    
    /**
     * With a null VertexResultsFilter, FilterImpl reports null row IDs, so the wrapper returns the
     * original data and an unfiltered copy of the mapping.
     */
    public static EntityDataResponseFilter create(EntityDataResponse original, VertexResultsFilter filter) {
        return new EntityDataResponseFilter(original, new FilterImpl(original, filter));
    }
    
    private final EntityDataResponse original;
    private final Filter filter;
    
    /**
     * Package-visible so tests can inject a Filter directly; both arguments must be non-null.
     */
    @VisibleForTesting
    EntityDataResponseFilter(EntityDataResponse original, Filter filter){
        this.original = Preconditions.checkNotNull(original, "The original EntityDataResponse cannot be null.");
        this.filter = Preconditions.checkNotNull(filter, "The filter cannot be null");
    }

    @Override
    public Entity getEntity() {
        return original.getEntity();
    }

    private final Object dataLock = new Object();
    /**
     * Stays null until a call succeeds, so an exception from the original or from the filter
     * caches nothing, and the next call tries again.
     */
    private RelationalData data;
    @Override
    public RelationalData getData() throws DataRequestException {
        synchronized (dataLock) {
            if(data == null){
                data = filterData(original.getData());
            }
        }
        return data;
    }

    private RelationalData filterData(RelationalData originalData) {
        List<? extends Comparable<?>> filteredRowIds = filter.getFilteredRowIds();
        // Null means no filter applies, so the original data object itself is returned rather than
        // a filtered copy.
        return filteredRowIds == null ?
                originalData
                :
                originalData.filterByRowIds(filteredRowIds);
    }

    
    private final Object parentIDToChildIDsMappingLock = new Object();
    private Multimap<Comparable<?>, Comparable<?>> parentIDToChildIDsMapping;
    @Override
    public Multimap<Comparable<?>, Comparable<?>> getParentIDToChildIDsMapping() {
        synchronized (parentIDToChildIDsMappingLock) {
            if(parentIDToChildIDsMapping == null){
                parentIDToChildIDsMapping = filterParentIDToChildIDMapping(original.getParentIDToChildIDsMapping());
            }
        }
        return parentIDToChildIDsMapping;
    }

    /**
     * The result is always an immutable multimap, even when no filtering applies, so the cached
     * mapping cannot be changed through the returned value.
     */
    private Multimap<Comparable<?>, Comparable<?>> filterParentIDToChildIDMapping(Multimap<Comparable<?>, Comparable<?>> originalMapping) {
        
        ImmutableMultimap.Builder<Comparable<?>, Comparable<?>> result = 
                ImmutableMultimap.builder();
        
        List<? extends Comparable<?>> filteredRowIds = filter.getFilteredRowIds();
        if(filteredRowIds == null){
            result.putAll(originalMapping);
        }else{
            // keep only the child IDs that passed the filter
            Set<? extends Comparable<?>> filteredIdsSet = Sets.newHashSet(filteredRowIds);
            // Example: parent P mapped to [c1, c2, c3] with passing IDs [c2, c9] ends as P to
            // [c2]. A parent whose children all fail adds nothing and is absent from the result.
            // The linked set keeps the original child order and drops duplicate child IDs.
            for(Comparable<?> id : originalMapping.keySet()){
                result.putAll(
                        id, 
                        Sets.intersection(
                                Sets.newLinkedHashSet(originalMapping.get(id)), 
                                filteredIdsSet));
            }
        }
        return result.build();
    }

    @Override
    public Optional<Statistic> getVertexStatistic() {
        return original.getVertexStatistic();
    }

    @Override
    public Optional<Statistic> getEntityResponseStatistic() {
        return original.getEntityResponseStatistic();
    }
    
    @VisibleForTesting
    static interface Filter {

        /** Returns the row IDs passing the filter, or null when no filtering applies. */
        public List<? extends Comparable<?>> getFilteredRowIds();
    }
    
    @VisibleForTesting
    static final class FilterImpl implements Filter{
        
        private final EntityDataResponse original;
        private final VertexResultsFilter filter;
        
        FilterImpl(EntityDataResponse original, VertexResultsFilter filter){
            this.original = original;
            this.filter = filter;
        }

        private final Object filteredRowIdsLock = new Object();
        private List<? extends Comparable<?>> filteredRowIds;
        @Override
        public List<? extends Comparable<?>> getFilteredRowIds() {
            // A null vertex filter means no filtering; the field is final, so this check needs no
            // lock.
            if(filter == null){
                return null;
            }
            synchronized (filteredRowIdsLock) {
                // A failed calculation throws before assignment, so the next call recalculates; an
                // empty list is cached like any other result.
                if(filteredRowIds == null){
                    filteredRowIds = calcFilterIDs();
                }
                return filteredRowIds;
            }
        }

        private List<? extends Comparable<?>> calcFilterIDs() throws DataRequestException {
            Preconditions.checkNotNull(filter);
            List<Comparable<?>> result = Lists.newArrayList();
            // The candidates are all row IDs of the unfiltered data, copied into a list so they
            // can be split into chunks.
            List<? extends Comparable<?>> originalIds = Lists.newArrayList(original.getData().rowIds());
            
            DFSchemaDataProvider dataProvider = filter.getEntity().getSchema().getDataProvider();
            // The feedback of this environment is finished in the finally block even when a query
            // throws.
            DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(NbBundle.getMessage(EntityDataResponseFilter.class, "MSG_loadIDs"), false);
            try{
                // query in chunks so the ID list in a single query stays bounded
                for(List<? extends Comparable<?>> list : ListSplitters.splitByLength(originalIds)){
                    // Each query ANDs the chunk's IDs with the vertex expression, so it returns
                    // only matching IDs from that chunk. No sort is requested, and results are
                    // appended chunk by chunk.
                    List<? extends Comparable<?>> queryForIds =
                        dataProvider.queryForIds(
                            filter.getEntity(), 
                            filter.getDataTree(), 
                            filter.getFilterExpression(list), 
                            SortDirective.EMPTY, 
                            null, 
                            env
                    );
                    result.addAll(queryForIds);
                }
                return result;
            }finally{
                env.getFeedback().finish();
            }
        }
        
    }

    
}
