/*
 * Finds an item's custom-property capability, failing with IllegalArgumentException when it is
 * absent, and creates typed keys for it.
 */
package com.im.df.api.friend.customproperties;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.util.DIFUtilities;

public final class DFCustomProperties {

    private DFCustomProperties() {
    }

    public static DFCustomPropertyCapability of(DFItem di) throws IllegalArgumentException {
        DFCustomPropertyCapability cap = DIFUtilities.findCapability(di, DFCustomPropertyCapability.class);
        if (cap == null) {
            throw new IllegalArgumentException(di + " doesn't support custom properties");
        }
        return cap;
    }

    public static <T> Key<T> createKey() {
        return new Key<>();
    }

    /**
     * Key overrides neither equals nor hashCode, so each createKey result is a distinct key
     * compared by identity.
     */
    public static final class Key<T> {

        private Key() {
        }
    }
}
