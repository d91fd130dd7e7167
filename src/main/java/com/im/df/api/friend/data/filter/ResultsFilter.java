/*
 * Holds one VertexResultsFilter per entity of a data tree, rebuilt from the last executed query.
 * When created for a result set, a weakly attached listener calls update each time the result
 * set's lastExecutedQuery property changes. update clears the map, then walks every vertex below
 * the root and stores a filter for its entity. The tree is held only weakly, and copy gives
 * readers an immutable snapshot.
 */
package com.im.df.api.friend.data.filter;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

import org.openide.util.WeakListeners;

public final class ResultsFilter {
    
    public static ResultsFilter createResultsFilter(DFDataTree dataTree){
        return new ResultsFilter(dataTree);
    }
    
    /**
     * Creates a filter that is updated whenever a query is executed on the given result set.
     */
    static ResultsFilter createResultsFilter(DFResultSet resultSet){
        ResultsFilter resultsFilter = new ResultsFilter(resultSet.getDataTree());
        // WeakListeners keeps the result set from holding this filter reachable. The filter holds
        // pcl itself, which keeps the listener alive while the filter is reachable.
        resultSet.addPropertyChangeListener(
                WeakListeners.propertyChange(
                        resultsFilter.getPropertyChangeListener(), 
                        resultSet
                )
        );
        return resultsFilter;
    }

    
    /**
     * The DataTree this filter works on. 
     */
    private final Reference<DFDataTree> dataTree;
    private final PropertyChangeListener pcl;
    @GuardedBy("filtersLock") private final Map<DFEntity, VertexResultsFilter> filters;
    private final Object filtersLock = new Object();
    private ResultsFilter(DFDataTree dataTree){
        this.dataTree = new WeakReference<DFDataTree>(dataTree);
        pcl = new  RSPropertyChangeListener();
        this.filters = Maps.newHashMap();
    }

    private PropertyChangeListener getPropertyChangeListener() {
        return pcl;
    }
    
    /**
     * Snapshot constructor: it shares the weak tree reference, has no listener and holds an
     * immutable map, so update on a copy throws UnsupportedOperationException at clear().
     */
    private ResultsFilter(ResultsFilter other){
        dataTree = other.dataTree;
        pcl = null;
        filters = ImmutableMap.copyOf(other.filters);
    }
    
    private class RSPropertyChangeListener implements PropertyChangeListener{

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Other properties are ignored. The new value is cast without a check, so a value of
            // another type throws ClassCastException.
            if("lastExecutedQuery".equals(evt.getPropertyName())){
                Object newValue = evt.getNewValue();
                ResultsFilter.this.update((DFTermExpression) newValue);
            }
        }
        
    }
    
    public void update(DFTermExpression expr){
        synchronized (filtersLock) {
            // Clearing first means that a collected tree, or an expression that does not filter
            // child data, leaves no filters, and every lookup then returns null.
            filters.clear();
            DFDataTree dt = dataTree.get();
            if(dt == null || !DFTermExpressions.isFilterChildData(expr, dt)){
                return;
            }
            // The OR check runs once for the whole expression and is shared by every vertex. The
            // local dt keeps the tree strongly reachable during the walk, so isRootVertex still
            // finds it.
            updateRecursively(expr, dt.getRootVertex(), VertexResultsFilter.multipleEntitiesInOr(expr));
        }
    }
    
    private void updateRecursively(DFTermExpression expr, DFDataTree.Vertex v, boolean multipleEntitiesInOr){
        DFEntity entity = v.getEntity();
        // The root gets no filter. If two vertices share an entity, the later one in depth-first
        // order overwrites the earlier one.
        if(!isRootVertex(v)){
            VertexResultsFilter rf = new VertexResultsFilter(expr, v, multipleEntitiesInOr);
            filters.put(entity, rf);
        }
        for(DFDataTree.Edge e : v.getEdges()){
            updateRecursively(expr, e.getDestination(), multipleEntitiesInOr);
        }
    }
    
    private boolean isRootVertex(DFDataTree.Vertex vertex){
        DFDataTree dt = dataTree.get();
        return dt != null && dt.getRootVertex() == vertex;
    }

    synchronized ResultsFilter copy() {
        synchronized (filtersLock) {
            return new ResultsFilter(this);
        }
    }

    /**
     * Returns null for the root entity and for any entity without a filter.
     */
    public VertexResultsFilter getFilterForEntity(DFEntity entity) {
        synchronized (filtersLock) {
            return filters.get(entity);
        }
    }
    
}
