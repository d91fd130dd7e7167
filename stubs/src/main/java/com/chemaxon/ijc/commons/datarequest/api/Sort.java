// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

public final class Sort {

    public enum SortType {
        ASCENDING, DESCENDING
    }

    private final FieldReference fieldReference;
    private final SortType type;

    private Sort(FieldReference fieldReference, SortType type) {
        this.fieldReference = fieldReference;
        this.type = type;
    }

    public static Sort of(FieldReference fieldReference, SortType type) {
        return new Sort(fieldReference, type);
    }

    public FieldReference getFieldReference() {
        return fieldReference;
    }

    public SortType getType() {
        return type;
    }
}
