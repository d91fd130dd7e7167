// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/** The given vertices of a data tree together with the tree vertices needed to link them. */
public final class MultiEntityDataResponse {

    private final Set<Vertex> transitiveVertices;

    public MultiEntityDataResponse(DataTree dataTree, Set<Vertex> vertices) {
        this.transitiveVertices = ImmutableSet.copyOf(dataTree.findMissingTransitiveVertices(vertices));
    }

    public Set<Vertex> getTransitiveVertices() {
        return transitiveVertices;
    }
}
