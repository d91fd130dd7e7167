// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An item of a schema: it has an id, a name and the capabilities the host gave it. */
public abstract class DFItem {

    private final String id;
    private final String name;
    private String description;
    private final List<DFCapability> capabilities = new CopyOnWriteArrayList<>();

    protected DFItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public abstract DFSchema getSchema();

    public List<DFCapability> getCapabilities() {
        return capabilities;
    }

    public void addCapability(DFCapability capability) {
        capabilities.add(capability);
    }

    @Override
    public String toString() {
        return name;
    }
}
