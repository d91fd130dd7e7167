/*
 * Checks the static helpers of DBImplConstants and DBImplPrivateConstants. They pick a column
 * definition for each database and field type, and test type strings for URL, text, structure,
 * calculated and grid-view kinds. They also split type strings at '#' and give display names and
 * capability classes for each type. Field type strings join a field part and a capability part
 * with one '#', and several helpers answer by looking at one part or the other.
 */
package com.im.df.api.friend.db;

import static com.im.df.api.friend.db.DBImplConstants.*;
import static com.im.df.api.friend.db.DBImplPrivateConstants.*;
import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.db.DBType;
import com.im.df.api.capabilities.*;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class DBImplConstantsTest {

    /**
     * Column definition for each type on the given database, with 64 as the length argument.
     */
    private static List<String> columns(DBType db, String... types) {
        return Stream.of(types).map(t -> determineBestColumnDefinition(db, t, 64)).toList();
    }

    @Test
    void columnDefinitionPerDatabaseAndFieldType() {
        // Null is included last, and each database gives it the same definition as text.
        String[] types = {FIELD_STANDARD_BOOLEAN, FIELD_STANDARD_DATE, FIELD_STANDARD_BINARY, FIELD_STANDARD_FLOAT,
            FIELD_STANDARD_INTEGER, FIELD_STANDARD_TEXT, null};
        // Oracle uses NUMBER with precision for boolean and integer and puts the length into
        // VARCHAR2.
        assertEquals(List.of("NUMBER(1.0)", "DATE", "BINARY", "FLOAT(32)", "NUMBER(15.0)", "VARCHAR2(64)", "VARCHAR2(64)"),
                columns(DBType.ORACLE, types));
        assertEquals(List.of("BOOLEAN", "DATE", "BINARY", "FLOAT", "INT", "VARCHAR(64)", "VARCHAR(64)"),
                columns(DBType.MYSQL, types));
        // Only Derby puts the length into BINARY; it maps boolean to SMALLINT and float to REAL.
        assertEquals(List.of("SMALLINT", "DATE", "BINARY(64)", "REAL", "INTEGER", "VARCHAR(64)", "VARCHAR(64)"),
                columns(DBType.DERBY, types));
        // A chemical-terms integer resolves to INT, the same as a plain integer, and a bare
        // boolean capability gives BOOLEAN.
        assertEquals(List.of("INT", "BOOLEAN"), columns(DBType.MYSQL, FIELD_CHEMICAL_TERMS_INTEGER, FIELD_CAPABILITY_BOOLEAN));
        // SQL Server has no mapping; the exception message names the database type.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> determineBestColumnDefinition(DBType.SQLSERVER, FIELD_STANDARD_TEXT, 10));
        assertTrue(ex.getMessage().contains("SQLSERVER"));
    }

    @Test
    void fieldAndViewTypeChecks() {
        assertTrue(isStaticURLField(FIELD_STANDARD_URL));
        assertFalse(isStaticURLField(FIELD_STANDARD_URL_DYN));
        assertTrue(isDynamicURLField(FIELD_STANDARD_URL_DYN));
        // A dynamic URL type composed from FIELD_STANDARD, HASH and the capability counts as well,
        // so the check depends on the parts rather than on one exact constant.
        assertTrue(isDynamicURLField(FIELD_STANDARD + HASH + FIELD_CAPABILITY_URL_DYN));
        assertFalse(isDynamicURLField(FIELD_STANDARD_URL));
        assertTrue(isURLField(FIELD_STANDARD_URL) && isURLField(FIELD_STANDARD_URL_DYN));
        // Null gives false here rather than an exception.
        assertFalse(isURLField(FIELD_STANDARD_TEXT) || isURLField(null));
        assertTrue(isTextField(FIELD_CHEMICAL_TERMS_TEXT) && isStructureField(FIELD_STANDARD_JCHEM_STRUCTURE));
        assertFalse(isTextField(FIELD_STANDARD_TEXT_ARRAY) || isStructureField(null));

        // Each of the four calculated standard types passes.
        for (String t : List.of(FIELD_STANDARD_CALCULATED_INTEGER, FIELD_STANDARD_CALCULATED_FLOAT,
                FIELD_STANDARD_CALCULATED_TEXT, FIELD_STANDARD_CALCULATED_BOOLEAN)) {
            assertTrue(isCalculatedField(t), t);
        }
        // The bare FIELD_CALCULATED constant, a plain integer and null are not calculated fields.
        assertFalse(isCalculatedField(FIELD_CALCULATED) || isCalculatedField(FIELD_STANDARD_INTEGER) || isCalculatedField(null));

        assertTrue(isGridView(GRID_VIEW_STANDARD) && isGridView(GRID_VIEW_FROM_SELECTION));
        assertFalse(isGridView(FORM_VIEW_STANDARD));
        // Unlike the field checks, isGridView throws IllegalStateException for a list type and for
        // null instead of returning false.
        assertThrows(IllegalStateException.class, () -> isGridView(LIST_STANDARD));
        assertThrows(IllegalStateException.class, () -> isGridView(null));
    }

    @Test
    void typeStringsSplitAtSingleHash() {
        assertEquals(FIELD_CHEMICAL_TERMS, getFieldType(FIELD_CHEMICAL_TERMS_FLOAT));
        assertEquals(FIELD_CAPABILITY_FLOAT, getCapabilityType(FIELD_CHEMICAL_TERMS_FLOAT));
        // A trailing '#' gives an empty capability part; no '#' or more than one is rejected with
        // a message that says which.
        assertEquals("", getCapabilityType("A#"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> getFieldType("AB")).getMessage().contains("no '#'"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> getCapabilityType("A#B#C")).getMessage().contains("more '#'"));
    }

    @Test
    void displayNamesAndCapabilityClassesLoad() throws Exception {
        // Reads every public static field through reflection: every FIELD_ constant of the public
        // class and every FIELD_CAPABILITY_ constant of the private one must have a display name.
        for (Class<?> c : List.of(DBImplConstants.class, DBImplPrivateConstants.class)) {
            for (Field f : c.getFields()) {
                if (f.getName().startsWith(c == DBImplConstants.class ? "FIELD_" : "FIELD_CAPABILITY_")) {
                    assertNotNull(getFieldTypeDisplayName((String) f.get(null)), f.getName());
                }
            }
        }
        assertEquals("Integer field", getFieldTypeDisplayName(FIELD_STANDARD_INTEGER));
        assertEquals("Dynamic URL", getFieldTypeDisplayName(FIELD_CAPABILITY_URL_DYN));
        assertEquals("Calculated boolean field", getFieldTypeDisplayName(FIELD_STANDARD_CALCULATED_BOOLEAN));
        // The field part alone has no display name.
        assertNull(getFieldTypeDisplayName(FIELD_STANDARD));

        // The capability's class comes first and the field type's class second.
        assertArrayEquals(new Class<?>[]{DFFieldIntegerCapability.class, DFFieldChemicalTermsCapability.class},
                getFieldTypeSpecificCapabilityClasses(FIELD_CHEMICAL_TERMS_INTEGER));
        assertArrayEquals(new Class<?>[]{DFFieldValueWrapperCapability.class, DFFieldCalculatedCapability.class},
                getFieldTypeSpecificCapabilityClasses(FIELD_STANDARD_CALCULATED_TEXT));
        assertArrayEquals(new Class<?>[]{DFFieldURLCapability.class}, getFieldTypeSpecificCapabilityClasses(FIELD_CAPABILITY_URL_DYN));
        assertArrayEquals(new Class<?>[]{DFFieldURLCapability.class}, getFieldTypeSpecificCapabilityClasses(FIELD_STANDARD_URL_DYN));
        // A bare chemical-terms type gives five classes, while an unknown type gives null.
        assertEquals(5, getFieldTypeSpecificCapabilityClasses(FIELD_CHEMICAL_TERMS).length);
        assertNull(getFieldTypeSpecificCapabilityClasses("A#B"));
    }
}
