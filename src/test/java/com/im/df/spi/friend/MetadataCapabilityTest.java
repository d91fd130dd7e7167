/*
 * Checks that MetadataCapability, once added to a schema and found through
 * DIFUtilities.findCapability, lists the data trees of its registered Metadata sources, joined in
 * registration order. The sources are lambdas that return fixed lists.
 */
package com.im.df.spi.friend;

import static org.junit.jupiter.api.Assertions.*;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import java.util.List;
import org.junit.jupiter.api.Test;

class MetadataCapabilityTest {

    @Test
    void gathersTreesOfRegisteredSourcesInOrder() {
        DFSchema schema = new DFSchema("s", "S");
        DFEntity e = schema.addEntity("e", "E", "e.id");
        DFDataTree t1 = schema.addDataTree("t1", "T1", e), t2 = schema.addDataTree("t2", "T2", e),
                t3 = schema.addDataTree("t3", "T3", e);
        schema.addCapability(new MetadataCapability());
        MetadataCapability cap = DIFUtilities.findCapability(schema, MetadataCapability.class);
        // With no source registered, the result is an empty list, not null.
        assertEquals(List.of(), cap.getDataTrees());

        Metadata m1 = () -> List.of(t1, t2), m2 = () -> List.of(t3);
        cap.registerMetadata(m1);
        cap.registerMetadata(m2);
        assertEquals(List.of(t1, t2, t3), cap.getDataTrees());

        // Registrations can repeat: the sources are now m1, m2, m1. Unregistering m1 once removes
        // the earlier one, which leaves m2, m1 and gives t3, t1, t2.
        cap.registerMetadata(m1);
        cap.unregisterMetadata(m1);
        assertEquals(List.of(t3, t1, t2), cap.getDataTrees());
        // A second unregister removes the remaining m1, and removing m2 then empties the list.
        cap.unregisterMetadata(m1);
        cap.unregisterMetadata(m2);
        assertEquals(List.of(), cap.getDataTrees());
    }
}
