// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

public final class DFSchemas {

    private DFSchemas() {
    }

    public static DFSchema find(DFItem item) {
        return item.getSchema();
    }
}
