/*
 * Static helpers for DFField. They build a display name followed by the field-group path, format a
 * value as text according to the field type, and resolve a FieldReference's entity and field ids
 * against a schema into an Optional field, one at a time or for a whole list.
 */
package com.im.df.api.friend.commons;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.data.convertors.DataConvertorUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.im.commons.base.IJCCollections;
import com.im.df.api.capabilities.FieldGroupCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class DFFieldsUtils {

    // constructors
    private DFFieldsUtils(){
        
    }
    
    // getters/setters
    public static String getGroupedName(DFField field, String displayName) {
        Preconditions.checkNotNull(field, "field");
        Preconditions.checkNotNull(displayName, "displayName");

        List<Comparable<?>> fieldGroups = getFieldGroups(field);
        if (fieldGroups.isEmpty()) {
            return displayName;
        }

        // Example: display name Weight with groups [Chem, Props] gives "Weight (Chem > Props)". A
        // null group prints as null instead of failing the join.
        StringBuilder sb = new StringBuilder(displayName);
        sb.append(" (");
        Joiner.on(" > ").useForNull("null").appendTo(sb, fieldGroups);
        sb.append(')');

        return sb.toString();
    }

    /**
     * @return a non-null list
     */
    public static List<Comparable<?>> getFieldGroups(DFField field) {
        FieldGroupCapability fg = DIFUtilities.findCapability(field, FieldGroupCapability.class);
        // A field without a FieldGroupCapability yields an empty list, never null, so callers can
        // test isEmpty directly.
        return fg != null ? fg.getGroups() : Collections.emptyList();
    }

    public static String getValueAsText(final Object value, final DFField field) {
        final String text;
        if (DFFields.isDate(field)) {
            // Date fields cast the value to Date, so a non-Date value throws ClassCastException.
            // The date-time flag is passed on to the converter.
            text = DataConvertorUtils.convertDateToText((Date) value, DFFields.isDateTime(field));
        } else {
            text = DataConvertorUtils.convertObjectToText(value);
        }
        // A null conversion becomes an empty string, so this method never returns null.
        return text == null ? "" : text;
    }

    public static Optional<DFField> getDFField(FieldReference field, DFSchema schema) {
        // A null reference gives absent, but schema is used without a check. An unknown entity id
        // or field id also ends as absent.
        if (field == null) {
            return Optional.absent();
        }
        DFContainer<DFEntity> entitiesContainer = schema.getEntities();
        DFEntity entity = entitiesContainer.findItemById(field.getEntityId());
        if (entity == null) {
            return Optional.absent();
        } else {
            DFField dfField = entity.getFields().findItemById(field.getFieldId());
            return Optional.fromNullable(dfField);
        }
    }

    public static List<Optional<DFField>> getDFFields(final List<? extends FieldReference> fields, final DFSchema schema) {
        // Keeps the input order and size, one Optional per reference, so an unresolved reference
        // stays as an absent entry at its own index.
        return fields.stream()
                .map(fr -> getDFField(fr, schema))
                .collect(IJCCollections.toImmutableList());
    }

    /**
     *
     * @return Absent if the field is not found.
     */
    public static Optional<DFField> findDFFieldById(Iterable<? extends DFField> fields, String id) {
        // Linear scan that returns the first match. Empty input gives absent, and with a null id
        // the first equals call throws.
        for (DFField field : fields) {
            if (id.equals(field.getId())) {
                return Optional.of(field);
            }
        }
        return Optional.absent();
    }
}
