// Stand-in for the commons library's collection helpers: written from this module's callers.
package com.im.commons.base;

import com.google.common.collect.ImmutableList;
import java.util.stream.Collector;

public final class IJCCollections {

    private IJCCollections() {
    }

    public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
        return ImmutableList.toImmutableList();
    }
}
