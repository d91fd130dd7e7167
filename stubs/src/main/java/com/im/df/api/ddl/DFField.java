// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

public final class DFField extends DFItem {

    private final DFEntity entity;

    DFField(DFEntity entity, String id, String name) {
        super(id, name);
        this.entity = entity;
    }

    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public DFSchema getSchema() {
        return entity.getSchema();
    }
}
