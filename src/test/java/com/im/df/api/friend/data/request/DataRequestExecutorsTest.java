/*
 * Checks how DataRequestExecutors.forSchema sizes its thread pool from two schema configuration
 * properties, a maximum pool size and a factor, and that it hands out the same executor on each
 * call for one schema. From the results: no configuration gives 7. Max 20 with factor 0.5 gives
 * 10. A factor of 1.5, 0 or "half" gives 15 with max 20. A non-numeric max falls back as if it
 * were absent. Max 1 or 0 gives 1.
 */
package com.im.df.api.friend.data.request;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.capabilities.DFSchemaConfiguration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.jupiter.api.Test;

class DataRequestExecutorsTest {

    private static final String MAX = "custom.connection.pool.maxActive";
    private static final String FACTOR = "custom.connection.data.request.factor";

    @Test
    void poolSizeComesFromSchemaConfigurationWithFallbacks() {
        assertEquals(7, threads(null));
        assertEquals(7, threads(Map.of()));
        assertEquals(10, threads(Map.of(MAX, "20", FACTOR, "0.5")));
        assertEquals(20, threads(Map.of(MAX, "20", FACTOR, "1")));
        assertEquals(5, threads(Map.of(FACTOR, "0.5")));
        assertEquals(7, threads(Map.of(MAX, "many", FACTOR, "0.7")));
        assertEquals(15, threads(Map.of(MAX, "20", FACTOR, "1.5")));
        assertEquals(15, threads(Map.of(MAX, "20", FACTOR, "0")));
        assertEquals(15, threads(Map.of(MAX, "20", FACTOR, "half")));
        assertEquals(1, threads(Map.of(MAX, "1")));
        assertEquals(1, threads(Map.of(MAX, "0")));

        DFSchema schema = new DFSchema("one", "One");
        assertSame(DataRequestExecutors.forSchema(schema), DataRequestExecutors.forSchema(schema));
    }

    /**
     * With null no configuration capability is added at all; otherwise the capability answers each
     * property lookup from the map, absent when the key is missing.
     */
    private static int threads(Map<String, String> props) {
        DFSchema schema = new DFSchema("s", "S");
        if (props != null) {
            schema.addCapability((DFSchemaConfiguration) name -> Optional.fromNullable(props.get(name)));
        }
        // The cast holds only while forSchema returns a ThreadPoolExecutor; the maximum pool size
        // is the value under test.
        return ((ThreadPoolExecutor) DataRequestExecutors.forSchema(schema)).getMaximumPoolSize();
    }
}
