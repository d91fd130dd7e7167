/*
 * A typed per-item property store offered as a DFCapability, where a key's type parameter fixes
 * its value type and set and remove report the prior value.
 */
package com.im.df.api.friend.customproperties;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.im.df.api.ddl.DFCapability;

public interface DFCustomPropertyCapability extends DFCapability {

    <T> Optional<T> set(DFCustomProperties.Key<T> key, T value);

    <T> Optional<T> get(DFCustomProperties.Key<T> key);

    <T> T get(DFCustomProperties.Key<T> key, Supplier<T> defaultValueSupplier);

    <T> Optional<T> remove(DFCustomProperties.Key<T> key);
}
