/*
 * Checks the master-detail retrieval limit property: parsing, serializing, display text, and which
 * items it is compatible with. It also checks exact-match lookup of field MIME types and the
 * extension and description of file format types. The limit is an Optional integer where absent
 * means unlimited, written out as "-1".
 */
package com.im.df.api.friend.extraproperties;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.base.Optional;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import org.junit.jupiter.api.Test;

class ExtraPropertiesTest {

    private final BEMasterDetailRetrievalLimitProperty limit = new BEMasterDetailRetrievalLimitProperty();
    private final DFEntity e = new DFSchema("s", "S").addEntity("e", "E", "e.id");
    /**
     * Relationship from the entity's id field to itself, used only to carry the property.
     */
    private final DFRelationship rel = new DFRelationship("r", "R", e.getIdField(), e.getIdField(), DFRelationship.Type.ONE_TO_MANY);

    @Test
    void retrievalLimitParsesSerializesAndDisplays() {
        // Empty, null and "-1" all parse to absent, that is unlimited.
        assertEquals(Optional.absent(), limit.parse(rel, ""));
        assertEquals(Optional.absent(), limit.parse(rel, null));
        assertEquals(Optional.of(5), limit.parse(rel, "5"));
        assertEquals(Optional.absent(), limit.parse(rel, "-1"));
        // Zero and negatives other than -1 are rejected, and non-numbers fail with
        // NumberFormatException.
        assertThrows(IllegalArgumentException.class, () -> limit.parse(rel, "0"));
        assertThrows(IllegalArgumentException.class, () -> limit.parse(rel, "-5"));
        assertThrows(NumberFormatException.class, () -> limit.parse(rel, "ten"));

        assertEquals("5", limit.serialize(Optional.of(5)));
        assertEquals("-1", limit.serialize(Optional.absent()));
        assertThrows(IllegalArgumentException.class, () -> limit.serialize(Optional.of(0)));
        // Absent survives a round trip through "-1".
        assertEquals(Optional.absent(), limit.parse(rel, limit.serialize(Optional.absent())));

        assertEquals("5", limit.getDisplayValue(Optional.of(5)));
        assertEquals("unlimited", limit.getDisplayValue(Optional.absent()));
        assertEquals("Master-detail retrieval limit", limit.toString());
        assertEquals("masterDetailRetrievalLimit", limit.getPropertyName());
    }

    @Test
    void retrievalLimitFitsOnlyRelationshipsWithXAttributes() {
        // A relationship without an XAttributeCapability is not compatible.
        assertFalse(limit.isCompatible(rel));
        XAttributeCapability x = name -> null;
        rel.addCapability(x);
        e.addCapability(x);
        assertTrue(limit.isCompatible(rel));
        // The entity carries the same capability but is still not compatible, so the property
        // applies only to relationships.
        assertFalse(limit.isCompatible(e));
    }

    @Test
    void mimeTypesMatchExactlyAndFileFormatsReadBundle() {
        assertSame(FieldMimeType.HTML, FieldMimeType.findMimeType("text/html"));
        assertSame(FieldMimeType.STRUCTURE, FieldMimeType.findMimeType(FieldMimeType.STRUCTURE.toString()));
        // Lookup is case-sensitive, and null finds nothing.
        assertNull(FieldMimeType.findMimeType("TEXT/HTML"));
        assertNull(FieldMimeType.findMimeType(null));
        assertEquals("text/rtf", FieldMimeType.RTF.toString());
        assertEquals("FieldMimeTypeProperty", FieldMimeTypeConst.PROPERTY_NAME);

        assertEquals("mrv", FileFormatType.MRV.getExtension());
        assertEquals("MRV structure file", FileFormatType.MRV.getDescription());
        // toString gives the lowercase name, while the description comes from the bundle.
        assertEquals("smiles", FileFormatType.SMILES.toString());
        assertEquals("SMILES structure file", FileFormatType.SMILES.getDescription());
    }
}
