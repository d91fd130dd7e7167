/*
 * Checks that UserContext asks the registered UserContextProvider services in position order and
 * takes the first non-empty name, and that it keeps one context per schema object. Two providers
 * are registered through lookup annotations: the first returns the schema description, and the
 * second returns a name built from the schema name unless that name is "anon".
 */
package com.im.df.api.friend.capabilities;

import static org.junit.jupiter.api.Assertions.*;

import com.im.df.api.ddl.DFSchema;
import com.im.df.spi.friend.UserContextProvider;
import org.junit.jupiter.api.Test;
import org.openide.util.lookup.ServiceProvider;

class UserContextTest {

    /** Asked first: the schema's description. */
    @ServiceProvider(service = UserContextProvider.class, position = 100)
    public static final class First extends UserContextProvider {
        @Override
        public String getUsername(DFSchema schema) {
            return schema.getDescription();
        }
    }

    /** Asked second: a name unless the schema is anonymous. */
    @ServiceProvider(service = UserContextProvider.class, position = 200)
    public static final class Second extends UserContextProvider {
        @Override
        public String getUsername(DFSchema schema) {
            return schema.getName().equals("anon") ? null : "second-" + schema.getName();
        }
    }

    /**
     * The name serves as both the schema id and its display name.
     */
    private static String user(String name, String description) {
        DFSchema s = new DFSchema(name, name);
        s.setDescription(description);
        return UserContext.forSchema(s).getUsername();
    }

    @Test
    void namesUserFromFirstProviderWithName() {
        assertEquals("alice", user("a", "alice"));
        // An empty or null description is passed over, so the second provider answers with
        // "second-b" and "second-c".
        assertEquals("second-b", user("b", ""));
        assertEquals("second-c", user("c", null));
        // Neither provider gives a name for "anon", so the username is null.
        assertNull(user("anon", ""));

        DFSchema s = new DFSchema("s", "S");
        // Repeated lookups for one schema object return the same context; an equal-looking new
        // schema gets its own.
        assertSame(UserContext.forSchema(s), UserContext.forSchema(s));
        assertNotSame(UserContext.forSchema(s), UserContext.forSchema(new DFSchema("s", "S")));
    }
}
