// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The items of one kind that a schema or an entity holds, in the order they were added. */
public final class DFContainer<T extends DFItem> {

    private final List<T> items = new CopyOnWriteArrayList<>();

    /** @return the item with that id, or null when there is none */
    public T findItemById(String id) {
        for (T item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public List<T> getItems() {
        return items;
    }

    T add(T item) {
        items.add(item);
        return item;
    }
}
