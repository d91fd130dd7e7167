/*
 * Checks the defaults and derived values of SchemaRefreshProperties. A null user name or password
 * becomes "admin", and a base URL gets a trailing slash only when it lacks one. The schema id is
 * encoded as two upper-case hex digits per character ("ab" gives "6162", "z" gives "7A"). A null
 * URL list or a null schema id is rejected with NullPointerException.
 */
package com.im.df.api.friend.server;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SchemaRefreshPropertiesTest {

    @Test
    void holdsRefreshSettings() {
        SchemaRefreshProperties p = new SchemaRefreshProperties(null, null,
                ImmutableList.of("http://a", "http://b/x/"), "ab", true);
        assertEquals("admin", p.getUserName());
        assertEquals("admin", p.getPassword());
        assertEquals(List.of("http://a/", "http://b/x/"), p.getBaseUrls());
        assertEquals("6162", p.getEncodedServerSchemaId());
        SchemaRefreshProperties given = new SchemaRefreshProperties("u", "pw", ImmutableList.of(), "z", false);
        assertEquals("7A", given.getEncodedServerSchemaId());
        assertEquals("u", given.getUserName());
        assertEquals("pw", given.getPassword());

        assertThrows(NullPointerException.class, () -> new SchemaRefreshProperties("u", "p", null, "id", false));
        assertThrows(NullPointerException.class, () -> new SchemaRefreshProperties("u", "p", ImmutableList.of(), null, false));
    }
}
