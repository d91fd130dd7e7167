// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import com.google.common.base.Optional;
import com.google.common.collect.Multimap;

/** The data fetched for one entity of a request, with the links from parent rows to its rows. */
public interface EntityDataResponse {

    Entity getEntity();

    RelationalData getData() throws DataRequestException;

    Multimap<Comparable<?>, Comparable<?>> getParentIDToChildIDsMapping();

    Optional<Statistic> getVertexStatistic();

    Optional<Statistic> getEntityResponseStatistic();
}
