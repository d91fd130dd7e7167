// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;

public final class DFEntityDataProviders {

    private DFEntityDataProviders() {
    }

    public static DFEntityDataProvider find(DFEntity entity) {
        return new DFEntityDataProvider(entity);
    }
}
