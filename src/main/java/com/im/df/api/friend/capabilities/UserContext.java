/*
 * Keeps one user context per schema in a shared cache with weak keys and weak values, created
 * lazily with double-checked locking on that map. The username comes from asking each
 * UserContextProvider found through the default Lookup in turn and taking the first non-empty
 * answer. The provider collection is looked up once per context and then cached.
 */
package com.im.df.api.friend.capabilities;

import com.google.common.base.Strings;
import com.google.common.collect.MapMaker;
import com.im.df.api.ddl.DFSchema;
import com.im.df.spi.friend.UserContextProvider;

import java.util.Collection;
import java.util.Map;

import org.openide.util.Lookup;

public final class UserContext {

    public static UserContext forSchema(DFSchema schema) {
        UserContext uc = MAP.get(schema);
        if (uc == null) {
            synchronized (MAP) {
                // Re-read inside the lock so that two threads that both passed the first null
                // check still end up sharing one instance.
                uc = MAP.get(schema);
                if (uc == null) {
                    uc = new UserContext(schema);
                    MAP.put(schema, uc);
                }
            }
        }
        return uc;
    }

    /**
     * @return null if unknown.
     *
     */
    public String getUsername() {
        for (UserContextProvider p : getProviders()) {
            String username = p.getUsername(schema);
            if (!Strings.isNullOrEmpty(username)) {
                return username;
            }
        }
        // Null both when no providers are registered and when every provider answers with null or
        // an empty string.
        return null;
    }

    // fields
    private static final Map<DFSchema, UserContext> MAP = new MapMaker().weakKeys().weakValues().makeMap();

    private final DFSchema schema;
    /**
     * Volatile so the unlocked first read in getProviders sees a fully published collection.
     */
    private volatile Collection<? extends UserContextProvider> providers = null;

    // constructors
    private UserContext(DFSchema schema) {
        this.schema = schema;
    }

    // utilities
    private Collection<? extends UserContextProvider> getProviders() {
        Collection<? extends UserContextProvider> p = providers;
        if (p == null) {
            synchronized (this) {
                p = providers;
                if (p == null) {
                    p = Lookup.getDefault().lookupAll(UserContextProvider.class);
                    providers = p;
                }
            }
        }
        return p;
    }
}
