// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.dml.DFSchemaDataProvider;
import java.util.HashSet;
import java.util.Set;

/** A schema: its entities, data trees, data provider and named locks. */
public final class DFSchema extends DFItem implements DFLockable {

    private final DFContainer<DFEntity> entities = new DFContainer<>();
    private final DFContainer<DFDataTree> dataTrees = new DFContainer<>();
    private final DFSchemaDataProvider dataProvider = new DFSchemaDataProvider();
    private final Set<String> lockedKeys = new HashSet<>();
    private volatile boolean lockedForever;

    public DFSchema(String id, String name) {
        super(id, name);
    }

    @Override
    public DFSchema getSchema() {
        return this;
    }

    public DFContainer<DFEntity> getEntities() {
        return entities;
    }

    public DFContainer<DFDataTree> getDataTrees() {
        return dataTrees;
    }

    public DFSchemaDataProvider getDataProvider() {
        return dataProvider;
    }

    /** @return the entity, field or data tree of this schema with that id and class, or null */
    public <T> T findItemById(String id, Class<T> cls) {
        for (DFEntity entity : entities.getItems()) {
            for (DFItem item : entity.getFields().getItems()) {
                if (item.getId().equals(id) && cls.isInstance(item)) {
                    return cls.cast(item);
                }
            }
            if (entity.getId().equals(id) && cls.isInstance(entity)) {
                return cls.cast(entity);
            }
        }
        DFDataTree tree = dataTrees.findItemById(id);
        return cls.isInstance(tree) ? cls.cast(tree) : null;
    }

    public DFEntity addEntity(String id, String name, String idFieldId) {
        return entities.add(new DFEntity(this, id, name, idFieldId));
    }

    public DFDataTree addDataTree(String id, String name, DFEntity rootEntity) {
        return dataTrees.add(new DFDataTree(this, id, name, rootEntity));
    }

    @Override
    public DFLock obtainLock(final String key) throws AlreadyLockedException {
        synchronized (lockedKeys) {
            if (!lockedKeys.add(key)) {
                throw new AlreadyLockedException("Already locked: " + key);
            }
        }
        return () -> {
            synchronized (lockedKeys) {
                lockedKeys.remove(key);
            }
        };
    }

    @Override
    public boolean isLockedForever() {
        return lockedForever;
    }

    /** Set by the host when the schema's locks will never be released. */
    public void setLockedForever(boolean lockedForever) {
        this.lockedForever = lockedForever;
    }
}
