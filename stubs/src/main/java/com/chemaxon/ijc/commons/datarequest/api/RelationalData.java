// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.List;
import java.util.Set;

/** Rows of field values keyed by row id, in row order. */
public interface RelationalData {

    Set<? extends Comparable<?>> rowIds();

    /** The value of the field in the row, or null. */
    Object value(Comparable<?> rowId, String fieldId);

    int numberOfRows();

    /** Keeps the rows with the given ids, in that order; ids without a row are skipped. */
    RelationalData filterByRowIds(List<? extends Comparable<?>> rowIds);
}
