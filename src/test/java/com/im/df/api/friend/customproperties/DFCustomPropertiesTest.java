/*
 * Checks the typed property store kept on an item. DFCustomProperties.of finds the
 * DFCustomPropertiesImpl capability on the item, and that capability maps keys to values with set,
 * get, get-with-default and remove. Each call returns Optional where a value may be absent.
 */
package com.im.df.api.friend.customproperties;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.customproperties.DFCustomProperties.Key;
import com.im.df.api.friend.customproperties.impl.DFCustomPropertiesImpl;
import org.junit.jupiter.api.Test;

class DFCustomPropertiesTest {

    @Test
    void keepsTypedValuesPerKey() {
        DFSchema item = new DFSchema("s", "S");
        // of requires this capability on the item; without it, of throws IllegalArgumentException.
        item.addCapability(new DFCustomPropertiesImpl());
        DFCustomPropertyCapability props = DFCustomProperties.of(item);
        // Two keys of the same value type are still distinct entries.
        Key<String> k = DFCustomProperties.createKey(), other = DFCustomProperties.createKey();

        // set returns the previous value: absent the first time, then "a".
        assertEquals(Optional.absent(), props.set(k, "a"));
        assertEquals(Optional.of("a"), props.set(k, "b"));
        assertEquals(Optional.of("b"), DFCustomProperties.of(item).get(k));
        assertEquals(Optional.absent(), props.get(other));
        // The supplier runs only when the key has no value, and its result is stored, so get later
        // returns "d".
        assertEquals("b", props.get(k, () -> "unused"));
        assertEquals("d", props.get(other, () -> "d"));
        assertEquals(Optional.of("d"), props.get(other));
        // remove returns the removed value, and absent once nothing is left.
        assertEquals(Optional.of("b"), props.remove(k));
        assertEquals(Optional.absent(), props.get(k));
        assertEquals(Optional.absent(), props.remove(k));
    }

    @Test
    void rejectsMissingCapabilityAndNulls() {
        assertThrows(IllegalArgumentException.class, () -> DFCustomProperties.of(new DFSchema("s", "S")));
        DFCustomPropertyCapability props = new DFCustomPropertiesImpl();
        Key<String> k = DFCustomProperties.createKey();
        // null is refused both as a set value and as a supplier result.
        assertThrows(NullPointerException.class, () -> props.set(k, null));
        assertThrows(NullPointerException.class, () -> props.get(k, () -> null));
        IllegalStateException own = new IllegalStateException("own");
        // An exception from the supplier propagates as the same instance, and no value is stored
        // afterwards.
        assertSame(own, assertThrows(IllegalStateException.class, () -> props.get(k, () -> {
            throw own;
        })));
        assertEquals(Optional.absent(), props.get(k));
    }
}
