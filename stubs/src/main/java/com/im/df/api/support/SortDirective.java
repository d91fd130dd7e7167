// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.support;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFField;
import java.util.List;

/** An ordered list of fields to sort by, each ascending or descending. */
public final class SortDirective {

    public static final SortDirective EMPTY = new SortDirective(ImmutableList.<Item>of());

    private final ImmutableList<Item> sorts;

    private SortDirective(ImmutableList<Item> sorts) {
        this.sorts = sorts;
    }

    public static SortDirective create(DFField[] fields, boolean[] ascending) {
        ImmutableList.Builder<Item> sorts = ImmutableList.builder();
        for (int i = 0; i < fields.length; i++) {
            sorts.add(new Item(fields[i], ascending[i]));
        }
        return new SortDirective(sorts.build());
    }

    public List<Item> getSorts() {
        return sorts;
    }

    @Override
    public String toString() {
        return sorts.toString();
    }

    public static final class Item {

        private final DFField field;
        private final boolean ascending;

        private Item(DFField field, boolean ascending) {
            this.field = field;
            this.ascending = ascending;
        }

        public DFField getField() {
            return field;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public String toString() {
            return field.getName() + (ascending ? " asc" : " desc");
        }
    }
}
