/*
 * Base for extra item properties that apply to any item offering the extended-attribute
 * capability. Values become text through toString, with null becoming the empty string, and
 * applyChange does nothing unless a subclass overrides it.
 */
package com.im.df.api.friend.extraproperties;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.ExtraDFItemProperty;

public abstract class AbstractProperty<T extends DFItem, S> implements ExtraDFItemProperty<T, S> {

    /**
     * The item's concrete type does not matter here; only a successful capability lookup does.
     */
    public boolean isCompatible(DFItem item) {
        return DIFUtilities.findCapability(item, XAttributeCapability.class) != null;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public String serialize(S value) {
        return value == null ? "" : value.toString();
    }

    public String getDisplayValue(S value) {
        return value == null ? "" : value.toString();
    }

    public void applyChange(String before, String after, DFEnvironmentRW view) {
    }
}
