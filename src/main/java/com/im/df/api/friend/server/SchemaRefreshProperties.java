/*
 * Immutable connection settings for refreshing a schema from a server: credentials, base URLs, the
 * server schema ID and a warning flag. A null user name or password falls back to "admin", while
 * the URLs and the schema ID are required.
 */
package com.im.df.api.friend.server;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.BaseEncoding;
import com.im.commons.base.IJCCollections;
import com.im.df.api.ddl.DFCapability;

public final class SchemaRefreshProperties implements DFCapability {

    private final String userName;
    private final String password;
    private final ImmutableList<String> baseUrls;
    private final String serverSchemaId;
    private final boolean httpWarning;

    public SchemaRefreshProperties(String userName, String password, ImmutableList<String> baseUrl,
            String mappingServerSchemaID, boolean serverWarning) {
        this.userName = userName == null ? "admin" : userName;
        this.password = password == null ? "admin" : password;
        // checkNotNull throws NullPointerException with the given message; the list contents are
        // not checked here.
        this.baseUrls = Preconditions.checkNotNull(baseUrl, "baseUrl");
        this.serverSchemaId = Preconditions.checkNotNull(mappingServerSchemaID, "serverSchemaId");
        this.httpWarning = serverWarning;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public ImmutableList<String> getBaseUrls() {
        // Builds a new list on each call and adds a trailing slash where one is missing. For
        // example, "base" becomes "base/", while "base/" is kept as it is.
        return baseUrls.stream().map(u -> {
            if (u.endsWith("/")) {
                return u;
            } else {
                return u + "/";
            }
        }).collect(IJCCollections.toImmutableList());
    }

    public String getServerSchemaId() {
        return this.serverSchemaId;
    }

    public String getEncodedServerSchemaId() {
        // Upper-case hex of the ID's bytes in the platform default charset; for example, "ab"
        // gives "6162".
        return BaseEncoding.base16().upperCase().encode(this.serverSchemaId.getBytes());
    }

    public boolean isHttpWarning() {
        return httpWarning;
    }
}
