/*
 * Holds an optional positive retrieval limit for relationships, stored as text. parse and
 * serialize convert between that text and Optional<Integer>, with -1 standing for an absent,
 * unlimited value. getDisplayValue shows an absent value as a localized unlimited label. All names
 * and labels are read from the resource bundle.
 */
package com.im.df.api.friend.extraproperties;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.util.ExtraDFItemProperty;

import org.openide.util.NbBundle;

public class BEMasterDetailRetrievalLimitProperty extends AbstractProperty<DFRelationship, Optional<Integer>> {

    /**
     * Text form of no limit: serialize writes it for an absent value and parse turns it back into
     * absent.
     */
    private static final int UNLIMITED_MARKER = -1;

    /**
     * Result for null or empty text, the same as the unlimited case.
     */
    private static final Optional<Integer> DEFAULT = Optional.absent();

    @Override
    public boolean isCompatible(DFItem item) {
        // Needs both the capability found by the base check and a relationship item.
        return super.isCompatible(item)
                && (item instanceof DFRelationship);
    }

    public String getPropertyName() {
        return NbBundle.getMessage(BEMasterDetailRetrievalLimitProperty.class, "MDRLimit.propertyName");
    }

    @Override
    public String getDisplayName() {
        return NbBundle.getMessage(BEMasterDetailRetrievalLimitProperty.class, "MDRLimit.displayName");
    }

    public String getShortDescription() {
        return NbBundle.getMessage(BEMasterDetailRetrievalLimitProperty.class, "MDRLimit.shortDesc");
    }

    @Override
    public ExtraDFItemProperty.Customizer<Optional<Integer>> createCustomizer(final DFRelationship item, final Optional<Integer> initialValue) {

        return null;
    }

    @Override
    public Optional<Integer> parse(DFRelationship item, String str) {
        Optional<Integer> res;
        if (Strings.isNullOrEmpty(str)) {
            res = DEFAULT;
        } else {
            // Text that is not a number makes Integer.parseInt throw NumberFormatException. For
            // example, "25" gives Optional.of(25), "-1" gives absent, and "0" or "-5" throws.
            int parsed = Integer.parseInt(str);
            if (parsed > 0) {
                res = Optional.of(parsed);
            } else if (parsed == UNLIMITED_MARKER) {
                res = Optional.absent();
            } else {
                throw new IllegalArgumentException("Zero or negative values are not supported.");
            }
        }
        return res;
    }

    @Override
    public String serialize(Optional<Integer> value) {
        String res;
        // A null argument fails at isPresent, unlike the base version, which returns an empty
        // string. For example, absent gives "-1", Optional.of(10) gives "10", and Optional.of(0)
        // throws.
        if (value.isPresent()) {
            if (value.get() > 0) {
                res = value.get().toString();
            } else {
                throw new IllegalArgumentException("Zero or negative values are not supported.");
            }
        } else {
            res = Integer.toString(UNLIMITED_MARKER);
        }
        return res;
    }

    @Override
    public String getDisplayValue(Optional<Integer> value) {
        String res;
        // Present values are shown without the positive check that serialize applies.
        if (value.isPresent()) {
            res = value.get().toString();
        } else {
            res = NbBundle.getMessage(BEMasterDetailRetrievalLimitProperty.class, "MDRLimitVALUE_unlimited");
        }
        return res;
    }

}
