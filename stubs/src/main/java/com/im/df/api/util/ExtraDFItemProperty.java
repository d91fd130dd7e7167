// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.util;

import com.im.df.api.ddl.DFItem;

/** A property the host shows and stores for an item beside its own ones. */
public interface ExtraDFItemProperty<T extends DFItem, S> {

    String getDisplayName();

    S parse(T item, String text);

    Customizer<S> createCustomizer(T item, S initialValue);

    /** The editor of a value; the host's user interface. */
    interface Customizer<S> {
    }
}
