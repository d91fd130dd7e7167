// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.support;

import com.google.common.collect.ImmutableList;
import java.util.List;

/** The selected ids of a vertex state. */
public final class SelectionDescription {

    private final ImmutableList<Comparable<?>> selectedIds;

    public SelectionDescription(List<? extends Comparable<?>> selectedIds) {
        this.selectedIds = ImmutableList.copyOf(selectedIds);
    }

    public List<Comparable<?>> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public String toString() {
        return selectedIds.toString();
    }
}
