// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An entity with its fields and its rows, held in insertion order and keyed by the id field's value. */
public final class DFEntity extends DFItem {

    private final DFSchema schema;
    private final DFContainer<DFField> fields = new DFContainer<>();
    private final DFField idField;
    private final Map<Comparable<?>, Map<String, Object>> rows = Collections.synchronizedMap(new LinkedHashMap<>());

    DFEntity(DFSchema schema, String id, String name, String idFieldId) {
        super(id, name);
        this.schema = schema;
        this.idField = addField(idFieldId, idFieldId);
    }

    public DFField getIdField() {
        return idField;
    }

    public DFContainer<DFField> getFields() {
        return fields;
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    public DFField addField(String fieldId, String fieldName, DFCapability... capabilities) {
        DFField field = fields.add(new DFField(this, fieldId, fieldName));
        for (DFCapability capability : capabilities) {
            field.addCapability(capability);
        }
        return field;
    }

    /** Adds a row: field id to value; the id field's value is the row's id. */
    public void addRow(Map<String, ?> values) {
        rows.put((Comparable<?>) values.get(idField.getId()), new LinkedHashMap<>(values));
    }

    /** @return a snapshot of the rows, id to (field id to value), in insertion order */
    public Map<Comparable<?>, Map<String, Object>> getRows() {
        synchronized (rows) {
            return new LinkedHashMap<>(rows);
        }
    }
}
