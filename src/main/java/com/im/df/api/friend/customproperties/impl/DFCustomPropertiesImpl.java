/*
 * Backs the custom-property capability with one Guava cache built without size or expiry limits,
 * so entries stay until they are removed. Each method casts the stored Object back to the key's
 * type, which holds as long as values enter only through this typed API.
 */
package com.im.df.api.friend.customproperties.impl;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.im.df.api.friend.customproperties.DFCustomProperties;
import com.im.df.api.friend.customproperties.DFCustomPropertyCapability;

import java.util.concurrent.Callable;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;
import java.util.concurrent.ExecutionException;

public final class DFCustomPropertiesImpl implements DFCustomPropertyCapability {

    private final Cache<Object, Object> store
                    = CacheBuilder.newBuilder().build();

    @SuppressWarnings("unchecked")
    @Override
    public <T> Optional<T> set(DFCustomProperties.Key<T> key, T value) {
        // Guava's asMap put returns the replaced value, so a first set yields absent; null values
        // are rejected before they reach the cache.
        return Optional.fromNullable((T) store.asMap().put(key, Preconditions.checkNotNull(value, "value")));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Optional<T> get(DFCustomProperties.Key<T> key) {
        return Optional.fromNullable((T) store.getIfPresent(key));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(DFCustomProperties.Key<T> key, final Supplier<T> defaultValueSupplier) {
        try {
            // Cache.get runs the callable only when the key is absent and stores its result, so
            // the supplier is not consulted when a value already exists.
            return (T) store.get(key, new Callable<T>() {
                @Override
                public T call() {
                    return Preconditions.checkNotNull(defaultValueSupplier.get(), "supplier must not produce null");
                }
            });
        } catch (ExecutionException | UncheckedExecutionException | ExecutionError ex) {
            // Unwraps Guava's wrapper, so a null from the supplier surfaces as the original
            // NullPointerException rather than UncheckedExecutionException.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new AssertionError(ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Optional<T> remove(DFCustomProperties.Key<T> key) {
        return Optional.fromNullable((T) store.asMap().remove(key));
    }
}
