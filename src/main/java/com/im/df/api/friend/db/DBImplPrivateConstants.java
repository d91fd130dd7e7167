/*
 * Supplies the parts of the composite field identifiers and two lookup tables keyed by identifier.
 * A full identifier is a field kind, exactly one '#', and a capability name. getFieldType and
 * getCapabilityType split it at the '#' once getHashIndex has checked that format. Two static maps
 * are filled once during class initialization. They give each known identifier a localized display
 * name and the capability interfaces its fields expose. Their keys mix bare capability names, full
 * identifiers and some bare field kinds. They are only read after that, and keys they do not hold
 * yield null.
 */
package com.im.df.api.friend.db;

import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.capabilities.DFFieldValueWrapperCapability;

import java.util.HashMap;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Constants that are mostly used when creating and using objects in this
 * package and its subpackages.
 */
public final class DBImplPrivateConstants {

    /**
     * Prevents instantiation.
     */
    private DBImplPrivateConstants() {
    }
    //
    //----------------------------------------------------------------------
    // Object Type Components
    //----------------------------------------------------------------------
    //
    public static final String HASH = "#";
    /**
     * These field kinds form the part before '#'. FIELD_DYNAMIC_URL also appears after '#' in
     * DBImplConstants.FIELD_STANDARD_URL_DYN.
     */
    public static final String FIELD_STANDARD = "IJC_Default_Implementation_v1_DBStandardField";
    public static final String FIELD_CHEMICAL_TERMS = "IJC_Default_Implementation_v1_DBChemicalTermsField";
    public static final String FIELD_CALCULATED = "IJC_Default_Implementation_v1_DBCalculatedField";
    public static final String FIELD_DYNAMIC_URL = "IJC_Default_Implementation_v1_DBDynamicURLField";
    //
    //----------------------------------------------------------------------
    // Field Capability Constants
    //----------------------------------------------------------------------
    //
    public static final String FIELD_CAPABILITY_INTEGER = "IJC_Default_Implementation_v1_DBIntegerImpl";
    /**
     * Capability names form the part after '#'. DBImplConstants tests identifiers by whether they
     * end with one of these.
     */
    public static final String FIELD_CAPABILITY_TEXT = "IJC_Default_Implementation_v1_DBTextImpl";
    public static final String FIELD_CAPABILITY_FLOAT = "IJC_Default_Implementation_v1_DBFloatField";
    public static final String FIELD_CAPABILITY_BOOLEAN = "IJC_Default_Implementation_v1_DBBooleanImpl";
    public static final String FIELD_CAPABILITY_DATE = "IJC_Default_Implementation_v1_DBDateImpl";
    public static final String FIELD_CAPABILITY_BINARY = "IJC_Default_Implementation_v1_DBBinaryImpl";
    public static final String FIELD_CAPABILITY_URL = "IJC_Default_Implementation_v1_DBURLImpl";
    /**
     * This name differs from FIELD_DYNAMIC_URL, but both URL capability names map to the same
     * display and capability entries as their static counterpart's kind.
     */
    public static final String FIELD_CAPABILITY_URL_DYN = "IJC_Default_Implementation_v1_DBURLDynamicImpl";
    public static final String FIELD_CAPABILITY_JCHEM_STRUCTURE = "IJC_Default_Implementation_v1_DBJChemStructureImpl";
    public static final String FIELD_CAPABILITY_TEXT_ARRAY = "IJC_Default_Implementation_v1_DBTextArrayImpl";

    /**
     * Gets the part of "type" before the '#', representing the field type.
     */
    public static String getFieldType(final String type) {
        // Example: "K#C" gives "K". A null type fails with a NullPointerException from indexOf,
        // and a malformed one fails with the IllegalArgumentException from getHashIndex.
        return type.substring(0, getHashIndex(type));
    }

    /**
     * Gets the part of "type" after the '#', representing the capability type.
     */
    public static String getCapabilityType(final String type) {
        // Example: "K#C" gives "C", and "K#" gives an empty string because the '#' is the last
        // character.
        return type.substring(getHashIndex(type) + 1);
    }

    /**
     * Finds the index of the single '#' character in the given type.
     */
    private static int getHashIndex(final String type) {
        // Comparing the first and last positions detects duplicates without counting. For "A#B#C",
        // indexOf gives 1 and lastIndexOf gives 3.
        final int index = type.indexOf(HASH);
        // The duplicate check comes first. With no '#' both positions are -1 and equal, so that
        // case falls through to the next check.
        if (index != type.lastIndexOf(HASH)) {
            throw new IllegalArgumentException("wrong type (more '#' chars): " + type);
        }
        // After the checks above, a returned index is always the position of the only '#', which
        // can be 0 or the last position.
        if (index == -1) {
            throw new IllegalArgumentException("wrong type (no '#' char): " + type);
        }
        return index;
    }
    //
    //----------------------------------------------------------------------
    // Field Type Display Names
    //----------------------------------------------------------------------
    //
    /**
     * Mappings between field types and their display names.
     */
    private static final Map<String, String> FIELD_DISPLAY_NAMES = new HashMap<String, String>() {
        {
            // An anonymous HashMap subclass fills itself in its instance initializer, which runs
            // while this class is being initialized. Each name is looked up once at that point and
            // then served from the map.
            put(FIELD_CAPABILITY_INTEGER, getMessage("NAME_intField"));
            put(FIELD_CAPABILITY_TEXT, getMessage("NAME_textField"));
            put(FIELD_CAPABILITY_FLOAT, getMessage("NAME_decNumField"));
            put(FIELD_CAPABILITY_BOOLEAN, getMessage("NAME_boolField"));
            put(FIELD_CAPABILITY_DATE, getMessage("NAME_dateField"));
            put(FIELD_CAPABILITY_BINARY, getMessage("NAME_binaryField"));
            put(FIELD_CAPABILITY_URL, getMessage("NAME_urlField"));
            put(FIELD_CAPABILITY_URL_DYN, getMessage("NAME_dynamicUrlField"));
            put(FIELD_CAPABILITY_JCHEM_STRUCTURE, getMessage("NAME_structField"));
            put(FIELD_CAPABILITY_TEXT_ARRAY, getMessage("NAME_textArrayField"));
            // Full standard identifiers get their own names, separate from the bare capability
            // entries above. For example, FIELD_STANDARD_TEXT and FIELD_CAPABILITY_TEXT map to
            // different message keys.
            put(DBImplConstants.FIELD_STANDARD_INTEGER, getMessage("NAME_stdIntField"));
            put(DBImplConstants.FIELD_STANDARD_TEXT, getMessage("NAME_stdTextField"));
            put(DBImplConstants.FIELD_STANDARD_FLOAT, getMessage("NAME_stdDecNumField"));
            put(DBImplConstants.FIELD_STANDARD_BOOLEAN, getMessage("NAME_stdBoolField"));
            put(DBImplConstants.FIELD_STANDARD_DATE, getMessage("NAME_stdDateField"));
            put(DBImplConstants.FIELD_STANDARD_URL, getMessage("NAME_stdURLField"));
            put(DBImplConstants.FIELD_STANDARD_URL_DYN, getMessage("NAME_stdDynamicURLField"));
            put(DBImplConstants.FIELD_STANDARD_BINARY, getMessage("NAME_stdBinaryField"));
            put(DBImplConstants.FIELD_STANDARD_JCHEM_STRUCTURE, getMessage("NAME_stdStructField"));
            put(DBImplConstants.FIELD_STANDARD_TEXT_ARRAY, getMessage("NAME_stdTextArrayField"));
            // Bare field kinds are mapped only for chemical terms and calculated fields.
            // FIELD_STANDARD or FIELD_DYNAMIC_URL alone has no entry.
            put(FIELD_CHEMICAL_TERMS, getMessage("NAME_chemTermsField"));
            put(DBImplConstants.FIELD_CHEMICAL_TERMS_INTEGER, getMessage("NAME_chemIntField"));
            put(DBImplConstants.FIELD_CHEMICAL_TERMS_TEXT, getMessage("NAME_chemTextField"));
            put(DBImplConstants.FIELD_CHEMICAL_TERMS_FLOAT, getMessage("NAME_chemDecNumField"));
            put(DBImplConstants.FIELD_CHEMICAL_TERMS_BOOLEAN, getMessage("NAME_chemBoolField"));
            put(FIELD_CALCULATED, getMessage("NAME_calculatedField"));
            put(DBImplConstants.FIELD_STANDARD_CALCULATED_INTEGER, getMessage("NAME_calculatedIntField"));
            put(DBImplConstants.FIELD_STANDARD_CALCULATED_FLOAT, getMessage("NAME_calculatedDecNumField"));
            put(DBImplConstants.FIELD_STANDARD_CALCULATED_TEXT, getMessage("NAME_calculatedTextField"));
            put(DBImplConstants.FIELD_STANDARD_CALCULATED_BOOLEAN, getMessage("NAME_calculatedBoolField"));
        }
    };

    /**
     * Returns the field-type-specific display name from one of the given
     * constants.
     */
    public static String getFieldTypeDisplayName(final String type_constant) {
        // Plain map lookup: an identifier that is not a key, or null, returns null rather than a
        // default.
        return FIELD_DISPLAY_NAMES.get(type_constant);
    }
    //
    //----------------------------------------------------------------------
    // Capabilities for Types
    //----------------------------------------------------------------------
    //
    /**
     * Maps each field implementation/capability to its field-type-specific
     * capability classes.
     */
    private static final Map<String, Class<?>[]> FIELD_TYPE_SPECIFIC_CAPABILITIES = new HashMap<String, Class<?>[]>() {
        {
            // Each bare capability name maps to exactly one capability interface.
            put(FIELD_CAPABILITY_INTEGER,
                    new Class[]{DFFieldIntegerCapability.class});
            put(FIELD_CAPABILITY_TEXT,
                    new Class[]{DFFieldTextCapability.class});
            put(FIELD_CAPABILITY_FLOAT,
                    new Class[]{DFFieldFloatCapability.class});
            put(FIELD_CAPABILITY_BOOLEAN,
                    new Class[]{DFFieldBooleanCapability.class});
            put(FIELD_CAPABILITY_DATE,
                    new Class[]{DFFieldDateCapability.class});
            put(FIELD_CAPABILITY_BINARY,
                    new Class[]{DFFieldBinaryCapability.class});
            put(FIELD_CAPABILITY_URL,
                    new Class[]{DFFieldURLCapability.class});
            // Both URL capability names share DFFieldURLCapability, so static and dynamic URL
            // fields expose the same interface.
            put(FIELD_CAPABILITY_URL_DYN,
                    new Class[]{DFFieldURLCapability.class});
            put(FIELD_CAPABILITY_JCHEM_STRUCTURE,
                    new Class[]{DFFieldStructureCapability.class});
            put(FIELD_CAPABILITY_TEXT_ARRAY,
                    new Class[]{DFFieldTextArrayCapability.class});
            // Full standard identifiers list the same single interface as their capability name.
            put(DBImplConstants.FIELD_STANDARD_INTEGER,
                    new Class[]{DFFieldIntegerCapability.class});
            put(DBImplConstants.FIELD_STANDARD_TEXT,
                    new Class[]{DFFieldTextCapability.class});
            put(DBImplConstants.FIELD_STANDARD_FLOAT,
                    new Class[]{DFFieldFloatCapability.class});
            put(DBImplConstants.FIELD_STANDARD_BOOLEAN,
                    new Class[]{DFFieldBooleanCapability.class});
            put(DBImplConstants.FIELD_STANDARD_DATE,
                    new Class[]{DFFieldDateCapability.class});
            put(DBImplConstants.FIELD_STANDARD_URL,
                    new Class[]{DFFieldURLCapability.class});
            put(DBImplConstants.FIELD_STANDARD_URL_DYN,
                    new Class[]{DFFieldURLCapability.class});
            put(DBImplConstants.FIELD_STANDARD_BINARY,
                    new Class[]{DFFieldBinaryCapability.class});
            put(DBImplConstants.FIELD_STANDARD_JCHEM_STRUCTURE,
                    new Class[]{DFFieldStructureCapability.class});
            put(DBImplConstants.FIELD_STANDARD_TEXT_ARRAY,
                    new Class[]{DFFieldTextArrayCapability.class});
            // The bare chemical-terms kind lists all four value interfaces plus
            // DFFieldChemicalTermsCapability. Each specific chemical-terms identifier below lists
            // one value interface plus that marker.
            put(DBImplPrivateConstants.FIELD_CHEMICAL_TERMS,
                    new Class[]{DFFieldIntegerCapability.class, DFFieldTextCapability.class,
                DFFieldFloatCapability.class, DFFieldBooleanCapability.class,
                DFFieldChemicalTermsCapability.class});
            put(DBImplConstants.FIELD_CHEMICAL_TERMS_INTEGER,
                    new Class[]{DFFieldIntegerCapability.class,
                DFFieldChemicalTermsCapability.class});
            put(DBImplConstants.FIELD_CHEMICAL_TERMS_TEXT,
                    new Class[]{DFFieldTextCapability.class,
                DFFieldChemicalTermsCapability.class});
            put(DBImplConstants.FIELD_CHEMICAL_TERMS_FLOAT,
                    new Class[]{DFFieldFloatCapability.class,
                DFFieldChemicalTermsCapability.class});
            put(DBImplConstants.FIELD_CHEMICAL_TERMS_BOOLEAN,
                    new Class[]{DFFieldBooleanCapability.class,
                DFFieldChemicalTermsCapability.class});
            // Calculated identifiers list no value-type interface, only the wrapper and calculated
            // capabilities, whichever value type they hold.
            put(DBImplConstants.FIELD_STANDARD_CALCULATED_FLOAT,
                    new Class[]{DFFieldValueWrapperCapability.class,
                DFFieldCalculatedCapability.class});
            put(DBImplConstants.FIELD_STANDARD_CALCULATED_INTEGER,
                    new Class[]{DFFieldValueWrapperCapability.class,
                DFFieldCalculatedCapability.class});
            put(DBImplConstants.FIELD_STANDARD_CALCULATED_TEXT,
                    new Class[]{DFFieldValueWrapperCapability.class,
                DFFieldCalculatedCapability.class});
            put(DBImplConstants.FIELD_STANDARD_CALCULATED_BOOLEAN,
                    new Class[]{DFFieldValueWrapperCapability.class,
                DFFieldCalculatedCapability.class});
        }
    };

    /**
     * Returns the field-type-specific capabilities from one of the given
     * constants.
     */
    public static Class[] getFieldTypeSpecificCapabilityClasses(
            final String type_constant) {
        // The stored array is returned as is, so callers share it with the map. An unknown or null
        // identifier returns null.
        return FIELD_TYPE_SPECIFIC_CAPABILITIES.get(type_constant);
    }
    //
    //----------------------------------------------------------------------
    // Other
    //----------------------------------------------------------------------
    //

    /**
     * Gets the localized value of given message key.
     */
    private static String getMessage(final String key) {
        // The message is looked up in the resource bundle that NbBundle associates with this
        // class's package. Here it is called only while the display-name map is being built.
        return NbBundle.getMessage(DBImplPrivateConstants.class, key);
    }
}
