// Stand-in for the commons library's list splitters: written from this module's callers.
package com.im.commons.util;

import com.google.common.collect.Lists;
import java.util.List;

public final class ListSplitters {

    private static final int MAX_LENGTH = 1000;

    private ListSplitters() {
    }

    public static <T> List<List<T>> splitByLength(List<T> list) {
        return Lists.partition(list, MAX_LENGTH);
    }
}
