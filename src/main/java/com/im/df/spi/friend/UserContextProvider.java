/*
 * Subclasses supply the user name that applies to a given schema.
 */
package com.im.df.spi.friend;

import com.im.df.api.ddl.DFSchema;

/**
 * User context provider service.
 */
public abstract class UserContextProvider {
    protected UserContextProvider() {
    }

    public abstract String getUsername(DFSchema schema);
}
