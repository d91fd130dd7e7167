// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

import com.google.common.base.Function;

public final class DFItems {

    private DFItems() {
    }

    public static final class Functions {

        private Functions() {
        }

        public static Function<DFItem, String> toIDs() {
            return DFItem::getId;
        }

        public static Function<DFItem, String> toNames() {
            return DFItem::getName;
        }
    }
}
