// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImmutableRelationalData implements RelationalData {

    private static final ImmutableRelationalData EMPTY = new ImmutableRelationalData(new LinkedHashMap<>());

    private final Map<Comparable<?>, Map<String, Object>> rows;

    private ImmutableRelationalData(LinkedHashMap<Comparable<?>, Map<String, Object>> rows) {
        this.rows = Collections.unmodifiableMap(rows);
    }

    public static ImmutableRelationalData empty() {
        return EMPTY;
    }

    public static Builder builder(List<? extends Comparable<?>> rowIds, Iterable<String> fieldIds) {
        return new Builder(rowIds, fieldIds);
    }

    @Override
    public Set<? extends Comparable<?>> rowIds() {
        return rows.keySet();
    }

    @Override
    public Object value(Comparable<?> rowId, String fieldId) {
        Map<String, Object> row = rows.get(rowId);
        return row == null ? null : row.get(fieldId);
    }

    @Override
    public int numberOfRows() {
        return rows.size();
    }

    @Override
    public RelationalData filterByRowIds(List<? extends Comparable<?>> rowIds) {
        LinkedHashMap<Comparable<?>, Map<String, Object>> kept = new LinkedHashMap<>();
        for (Comparable<?> rowId : rowIds) {
            Map<String, Object> row = rows.get(rowId);
            if (row != null) {
                kept.put(rowId, row);
            }
        }
        return new ImmutableRelationalData(kept);
    }

    @Override
    public String toString() {
        return "ImmutableRelationalData" + rows;
    }

    /** Collects values for the given rows and fields; unset values stay null. */
    public static final class Builder {

        private final LinkedHashMap<Comparable<?>, Map<String, Object>> rows = new LinkedHashMap<>();

        private Builder(List<? extends Comparable<?>> rowIds, Iterable<String> fieldIds) {
            for (Comparable<?> rowId : rowIds) {
                Map<String, Object> row = new HashMap<>();
                for (String fieldId : fieldIds) {
                    row.put(fieldId, null);
                }
                rows.put(rowId, row);
            }
        }

        public Builder putValue(Comparable<?> rowId, String fieldId, Object value) {
            rows.computeIfAbsent(rowId, id -> new HashMap<>()).put(fieldId, value);
            return this;
        }

        public ImmutableRelationalData build() {
            LinkedHashMap<Comparable<?>, Map<String, Object>> copy = new LinkedHashMap<>();
            rows.forEach((rowId, row) -> copy.put(rowId, Collections.unmodifiableMap(new HashMap<>(row))));
            return new ImmutableRelationalData(copy);
        }
    }
}
