// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/** The sorts applied to a vertex request, which is the group's master. */
public final class VertexRequestGroup {

    private final RelationalDataRequest.VertexRequest masterVertex;
    private final List<Sort> sorts = new ArrayList<>();

    VertexRequestGroup(RelationalDataRequest.VertexRequest masterVertex) {
        this.masterVertex = masterVertex;
    }

    public RelationalDataRequest.VertexRequest getMasterVertex() {
        return masterVertex;
    }

    public synchronized List<Sort> getSorts() {
        return ImmutableList.copyOf(sorts);
    }

    public synchronized void addSort(Sort sort) {
        sorts.add(sort);
    }
}
