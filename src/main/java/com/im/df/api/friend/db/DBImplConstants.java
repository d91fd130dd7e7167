/*
 * Holds the type identifiers for schemas, entities, fields, relationships, views and other saved
 * items, and sorts field and view identifiers into kinds. Each field test compares the end of an
 * identifier with a capability name from DBImplPrivateConstants. That means a full
 * "kind#capability" identifier and a bare capability name are classified the same way.
 * determineBestColumnDefinition builds on those tests to choose a SQL column type for each
 * database type, and isGridView splits view identifiers into grid and form views. Every member is
 * static and no mutable state is kept.
 */
package com.im.df.api.friend.db;

import com.im.commons.db.DBType;

/**
 * Definitions of field types and other constants used in the implementation.
 */
public class DBImplConstants {

    public static final String UNKNOWN_TYPE = "UnknownType";
    public static final String SCHEMA_TYPE_DB = "IJC_Default_Implementation_v1_DBSchema";
    public static final String WRAPPER = "Wrapper";
    public static final String ENTITY_TYPE_STANDARD = "IJC_Default_Implementation_v1_DBEntityStandard";
    public static final String ENTITY_TYPE_JCHEMBASE = "IJC_Default_Implementation_v1_DBEntityJChemBase";
    public static final String ENTITY_TYPE_JCHEMCART_JCHEMBASE = "IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase";
    public static final String ENTITY_TYPE_JCHEMCART_STANDARD = "IJC_Default_Implementation_v1_DBEntityJChemCartStandard";
    public static final String ENTITY_TYPE_SQL = "IJC_Default_Implementation_v1_DBEntitySql";
    /**
     * Full field identifiers are a field kind, one '#', and a capability name, as split by
     * DBImplPrivateConstants.getFieldType and getCapabilityType. The part after '#' here equals a
     * FIELD_CAPABILITY_* constant, so the matching is*Field suffix test accepts it.
     */
    public static final String FIELD_STANDARD_INTEGER = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl";
    public static final String FIELD_STANDARD_TEXT = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl";
    public static final String FIELD_STANDARD_FLOAT = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField";
    public static final String FIELD_STANDARD_BOOLEAN = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl";
    public static final String FIELD_STANDARD_DATE = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl";
    public static final String FIELD_STANDARD_BINARY = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl";
    public static final String FIELD_STANDARD_URL = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl";
    /**
     * This identifier ends in FIELD_DYNAMIC_URL, not FIELD_CAPABILITY_URL_DYN, so
     * isDynamicURLField accepts it only through its second suffix check.
     */
    public static final String FIELD_STANDARD_URL_DYN = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDynamicURLField";
    /**
     * The four calculated identifiers end in "...Wrapper", so no is*Field suffix test matches
     * them. isCalculatedField recognises them by exact comparison instead.
     */
    public static final String FIELD_STANDARD_CALCULATED_INTEGER = "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBIntegerImplWrapper";
    public static final String FIELD_STANDARD_CALCULATED_FLOAT = "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBFloatFieldWrapper";
    public static final String FIELD_STANDARD_CALCULATED_TEXT = "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBTextImplWrapper";
    public static final String FIELD_STANDARD_CALCULATED_BOOLEAN = "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBBooleanImplWrapper";
    public static final String FIELD_STANDARD_JCHEM_STRUCTURE = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl";
    public static final String FIELD_STANDARD_TEXT_ARRAY = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextArrayImpl";
    public static final String FIELD_CHEMICAL_TERMS_INTEGER = "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBIntegerImpl";
    public static final String FIELD_CHEMICAL_TERMS_TEXT = "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBTextImpl";
    public static final String FIELD_CHEMICAL_TERMS_FLOAT = "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBFloatField";
    public static final String FIELD_CHEMICAL_TERMS_BOOLEAN = "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBBooleanImpl";
    public static final String RELATIONSHIP_TYPE_DB = "IJC_Default_Implementation_v2_DBStandardRelationship";
    public static final String DATA_TREE_STANDARD = "IJC_Default_Implementation_v1_DataTree";
    public static final String GRID_VIEW_STANDARD = "IJC_Default_Implementation_v1_GridView";
    public static final String GRID_VIEW_FROM_SELECTION = "IJC_Default_Implementation_v1_GridViewFromSelection";
    public static final String FORM_VIEW_STANDARD = "IJC_Default_Implementation_v1_FormView";
    public static final String LIST_STANDARD = "IJC_Default_Implementation_v1_List";
    public static final String QUERY_STANDARD = "IJC_Default_Implementation_v1_Query";
    public static final String EXPORT_TEMPLATE_STANDARD = "IJC_Default_Implementation_v1_ExportTemplate";
    public static final String PYTHON_SCRIPT_STANDARD = "IJC_Default_Implementation_v1_PythonScript";
    public static final String SCRIPT_STANDARD = "IJC_Default_Implementation_v1_Script";

    /**
     * Determines the best column definition to use for a field with the given
     * specifications, for the given database type.
     *
     * @throws IllegalArgumentException if data_type is not a valid DBType.
     */
    public static String determineBestColumnDefinition(
            final DBType data_type, final String field_impl, final int max_length)
            throws IllegalArgumentException {
        // Each database branch assigns res or the default branch throws, so null is never
        // returned.
        String res = null;
        switch (data_type) {
            // Branches are tried boolean, date, binary, float, integer, then text. For example,
            // ORACLE with FIELD_STANDARD_FLOAT returns "FLOAT(32)", and a boolean field returns
            // "NUMBER(1.0)".
            case ORACLE:
                if (isBooleanField(field_impl)) {
                    res = "NUMBER(1.0)";
                } else if (isDateField(field_impl)) {
                    res = "DATE";
                } else if (isBinaryField(field_impl)) {
                    res = "BINARY";
                } else if (isFloatField(field_impl)) {
                    res = "FLOAT(32)";
                } else if (isIntegerField(field_impl)) {
                    res = "NUMBER(15.0)";
                } else {
                    // Reached for text, URL, structure, text-array, calculated, unrecognised or
                    // null identifiers. max_length is appended unchecked, so 0 gives
                    // "VARCHAR2(0)".
                    res = new StringBuilder().append("VARCHAR2(").
                            append(max_length).append(")").toString();
                }
                break;

            case MYSQL:
                // MySQL uses fixed types for every case except text, where only the text branch
                // reads max_length.
                if (isBooleanField(field_impl)) {
                    res = "BOOLEAN";
                } else if (isDateField(field_impl)) {
                    res = "DATE";
                } else if (isBinaryField(field_impl)) {
                    res = "BINARY";
                } else if (isFloatField(field_impl)) {
                    res = "FLOAT";
                } else if (isIntegerField(field_impl)) {
                    res = "INT";
                } else {
                    res = new StringBuilder().append("VARCHAR(").
                            append(max_length).append(")").toString();
                }
                break;

            case DERBY:
                if (isBooleanField(field_impl)) {
                    res = "SMALLINT";
                } else if (isDateField(field_impl)) {
                    res = "DATE";
                } else if (isBinaryField(field_impl)) {
                    // Only on Derby does binary take a length: max_length 16 gives "BINARY(16)".
                    res = new StringBuilder().append("BINARY(").
                            append(max_length).append(")").toString();
                } else if (isFloatField(field_impl)) {
                    res = "REAL";
                } else if (isIntegerField(field_impl)) {
                    res = "INTEGER";
                } else {
                    // Example: DERBY with FIELD_STANDARD_TEXT and max_length 200 returns
                    // "VARCHAR(200)".
                    res = new StringBuilder().append("VARCHAR(").
                            append(max_length).append(")").toString();
                }
                break;

            default:
                // Reached only for a DBType constant other than the three handled above. A null
                // data_type fails earlier with a NullPointerException, because switching on a null
                // enum throws one.
                throw new IllegalArgumentException(
                        "Invalid database type specified: " + data_type);
        }
        return res;
    }

    /**
     * All suffix tests return false for null instead of throwing. They accept
     * "...#...DBBooleanImpl" as well as the bare capability name.
     */
    public static boolean isBooleanField(final String field_impl) {
        return (field_impl != null) && field_impl.endsWith(DBImplPrivateConstants.FIELD_CAPABILITY_BOOLEAN);
    }

    public static boolean isDateField(final String field_impl) {
        return (field_impl != null) && field_impl.endsWith(DBImplPrivateConstants.FIELD_CAPABILITY_DATE);
    }

    public static boolean isBinaryField(final String field_impl) {
        return (field_impl != null) && field_impl.endsWith(DBImplPrivateConstants.FIELD_CAPABILITY_BINARY);
    }

    public static boolean isFloatField(final String field_impl) {
        return (field_impl != null) && field_impl.endsWith(DBImplPrivateConstants.FIELD_CAPABILITY_FLOAT);
    }

    public static boolean isIntegerField(final String field_impl) {
        return (field_impl != null) && field_impl.endsWith(DBImplPrivateConstants.FIELD_CAPABILITY_INTEGER);
    }

    /**
     * isTextField is not used by determineBestColumnDefinition, which reaches its text column only
     * by falling through.
     */
    public static boolean isTextField(final String field_impl) {
        return (field_impl != null) && field_impl.endsWith(DBImplPrivateConstants.FIELD_CAPABILITY_TEXT);
    }

    public static boolean isStaticURLField(final String field_impl) {
        return (field_impl != null) && field_impl.endsWith(DBImplPrivateConstants.FIELD_CAPABILITY_URL);
    }

    /**
     * Two suffixes are accepted: FIELD_STANDARD_URL_DYN matches through FIELD_DYNAMIC_URL, and the
     * bare FIELD_CAPABILITY_URL_DYN name matches through the first check.
     */
    public static boolean isDynamicURLField(final String field_impl) {
        return (field_impl != null) && (field_impl.endsWith(DBImplPrivateConstants.FIELD_CAPABILITY_URL_DYN)
                || field_impl.endsWith(DBImplPrivateConstants.FIELD_DYNAMIC_URL));
    }

    /**
     * True if either URL test matches, so static and dynamic URL identifiers both count.
     */
    public static boolean isURLField(final String field_impl) {
        return isStaticURLField(field_impl) || isDynamicURLField(field_impl);
    }

    public static boolean isStructureField(final String field_impl) {
        return (field_impl != null) && field_impl.endsWith(DBImplPrivateConstants.FIELD_CAPABILITY_JCHEM_STRUCTURE);
    }

    /**
     * Exact equality is used rather than a suffix, so only the four full calculated identifiers
     * match, and null gives false.
     */
    public static boolean isCalculatedField(final String field_type) {
        return DBImplConstants.FIELD_STANDARD_CALCULATED_INTEGER.equals(field_type)
                || DBImplConstants.FIELD_STANDARD_CALCULATED_FLOAT.equals(field_type)
                || DBImplConstants.FIELD_STANDARD_CALCULATED_TEXT.equals(field_type)
                || DBImplConstants.FIELD_STANDARD_CALCULATED_BOOLEAN.equals(field_type);
    }

    /**
     * Two grid identifiers give true and the form identifier gives false.
     */
    public static boolean isGridView(final String view_impl) {
        if (DBImplConstants.GRID_VIEW_STANDARD.equals(view_impl)
                || DBImplConstants.GRID_VIEW_FROM_SELECTION.equals(view_impl)) {
            return true;
        }

        if (DBImplConstants.FORM_VIEW_STANDARD.equals(view_impl)) {
            return false;
        }
        // Any other value, including null, is rejected with an exception, so callers must pass one
        // of the three view identifiers.
        throw new IllegalStateException("Invalid view type: " + view_impl);
    }
}
