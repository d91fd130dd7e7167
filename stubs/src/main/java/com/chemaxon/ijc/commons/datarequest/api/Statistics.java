// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One vertex statistic and one entity response statistic per entity id, made on first ask. */
public final class Statistics {

    private final Map<String, Statistic> vertexStatistics = new ConcurrentHashMap<>();
    private final Map<String, Statistic> entityResponseStatistics = new ConcurrentHashMap<>();

    public Statistics() {
    }

    public Statistic getVertexStatistic(String entityId) {
        return vertexStatistics.computeIfAbsent(entityId, id -> new Statistic());
    }

    public Statistic getEntityResponseStatistic(String entityId) {
        return entityResponseStatistics.computeIfAbsent(entityId, id -> new Statistic());
    }
}
