// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

public final class Entity {

    private final String id;
    private final String idFieldId;
    private String name;
    private String description;

    public Entity(String id, String idFieldId) {
        this.id = id;
        this.idFieldId = idFieldId;
    }

    public String getId() {
        return id;
    }

    public String getIdFieldId() {
        return idFieldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return name;
    }
}
