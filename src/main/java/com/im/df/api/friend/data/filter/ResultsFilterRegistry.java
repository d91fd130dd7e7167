/*
 * Process-wide singleton that maps each registered result set to its ResultsFilter. Keys are weak,
 * so an entry goes away once its result set is no longer reachable elsewhere, and all access is
 * synchronized on the map.
 */
package com.im.df.api.friend.data.filter;

import com.im.df.api.dml.DFResultSet;

import java.util.Map;
import java.util.WeakHashMap;

public final class ResultsFilterRegistry {
    private static final ResultsFilterRegistry INSTANCE = new ResultsFilterRegistry();
    public static ResultsFilterRegistry getInstance(){
        return INSTANCE;
    }
    
    private final Map<DFResultSet, ResultsFilter> filters = new WeakHashMap<DFResultSet, ResultsFilter>();
    private ResultsFilterRegistry(){
        
    }
    
    public void registerResultSet(DFResultSet resultSet) {
        synchronized (filters) {
            filters.put(
                    resultSet, 
                    ResultsFilter.createResultsFilter(resultSet)
            );
        }
    }

    public ResultsFilter getFilter(DFResultSet resultSet) {
        ResultsFilter filter;
        synchronized (filters) {
            filter = filters.get(resultSet);
        }
        // Callers get a snapshot that later queries do not change, or null if the result set was
        // never registered.
        return filter == null ? null : filter.copy();
    }
}
