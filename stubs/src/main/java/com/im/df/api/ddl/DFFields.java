// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.util.DIFUtilities;

/** Field kinds, read from the field's capabilities. */
public final class DFFields {

    private DFFields() {
    }

    public static boolean isDate(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldDateCapability.class) != null;
    }

    public static boolean isDateTime(DFField field) {
        DFFieldDateCapability date = DIFUtilities.findCapability(field, DFFieldDateCapability.class);
        return date != null && date.isDateTime();
    }

    public static boolean isStructure(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null;
    }
}
