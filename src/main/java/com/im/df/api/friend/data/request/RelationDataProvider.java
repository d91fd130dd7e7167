/*
 * Finds, for one relationship direction, the destination-side values that belong to a parent id,
 * and maps such values back to destination primary keys. The constructor picks one strategy once.
 * Virtual relationships are queried directly, supplied parent RelationalData is read in place, and
 * any other case delegates to a RelatedIDsProvider. getRelatedDestinationFieldValue dispatches on
 * that choice. getPrimaryKeys turns destination values into ids with batched queries when no
 * RelatedIDsProvider exists and the destination field is not the id field, or when the schema has
 * an activation script; otherwise it returns a copy of the input.
 */
package com.im.df.api.friend.data.request;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.commons.util.ListSplitters;
import com.im.df.api.capabilities.VirtualRelationshipCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

final class RelationDataProvider {
    private final RelationalData parentData;
    private final DFRelationship.Direction direction;
    private final DFSchema schema;
    private final DFDataTree dataTree;
    private final DFField srcField;
    private final DFField dstField;
    /**
     * Non-null only for a non-virtual relationship without parent data; getPrimaryKeys treats a
     * non-null value as meaning the values already are primary keys.
     */
    private final RelatedIDsProvider relatedIDsProvider;
    private final SortDirective sortDirective;
    private final boolean virtualRelationship;

    RelationDataProvider(RelationalData parentData,
            DFDataTree dataTree,
            DFRelationship.Direction direction,
            SortDirective sortDirective) {
        this.parentData = parentData;
        this.dataTree =  Preconditions.checkNotNull(dataTree, "The data tree can not be null.");
        this.direction = Preconditions.checkNotNull(direction, "The direction can not be null.");
        // Both fields and the schema come from the direction alone, so every query below runs
        // against the source entity's schema.
        srcField = direction.getSrcField();
        dstField = direction.getDestField();
        schema = srcField.getEntity().getSchema();
        this.sortDirective = sortDirective;
        // A relationship counts as virtual when its owner has the virtual capability; that case
        // wins even if parent data is supplied.
        virtualRelationship = direction.getOwner() instanceof VirtualRelationshipCapability;
        
        // Exactly one strategy is chosen here; relatedIDsProvider stays null for the virtual and
        // the parent-data cases, and getPrimaryKeys depends on that.
        if(virtualRelationship) {
            relatedIDsProvider = null; // keine optimierung bei virtual relationship.
        } else if (parentData != null) {
            // Reading from parent data yields at most one value per parent (see
            // getRelatedDestinationFieldValueFromData), so an M:N direction is rejected here with
            // IllegalArgumentException.
            checkThatDirectionIsNotMToN();
            relatedIDsProvider = null;
        } else {
            relatedIDsProvider = RelatedIDsProvider.create(dataTree, direction);
        }
    }

    private void checkThatDirectionIsNotMToN() {
        Preconditions.checkArgument(direction != null && !isManyToManyRelationship(), "Retrieving IDs from data is not supported for M:N relationship.");
    }
    
    private boolean isManyToManyRelationship() {
        return direction.getType() == DFRelationship.Type.MANY_TO_MANY;
    }

    /**
     * True when the destination field is its entity's id field, so destination values are already
     * primary keys.
     */
    private boolean isDestinationFieldIdField() {
        return direction.getDestField().equals(direction.getDestField().getEntity().getIdField());
    }

    /**
     * A missing XAttribute capability, a missing attribute or an empty string all count as no
     * script.
     */
    private boolean isActivationScriptPresent() {
        XAttributeCapability schemaXAttrCap = DIFUtilities.findCapability(schema, XAttributeCapability.class);
        String activationScript = schemaXAttrCap == null ? null : schemaXAttrCap.getXAttribute("XATTR_SCHEMA_CONNECTION_ACTIVATION_SCRIPT");
        return activationScript != null && !activationScript.isEmpty();
    }


    /**
     * Virtual case: runs an EQUALS query on the source entity's id field with parentId against the
     * destination entity. The resulting ids are returned as they are when the destination field is
     * the id field. Otherwise a second IN_LIST query on those ids fetches the destination field's
     * values, using the same sort.
     */
    List<? extends Comparable<?>> getRelatedDestinationFieldValue(Comparable<?> parentId) {
        if(virtualRelationship) {
            DFTermExpression query = DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, srcField.getEntity().getIdField(), null, parentId);            
            List<? extends Comparable<?>> ids = schema.getDataProvider().queryForIds(dstField.getEntity(), dataTree, query, sortDirective, null, DFEnvironmentRO.DEV_NULL);
            if(dstField.getEntity().getIdField().equals(dstField)) {
                return ids;
            } else {
                DFTermExpression queryForDstField = DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, dstField.getEntity().getIdField(), null, ids.toArray());            
                return DFEntityDataProviders.find(dstField.getEntity()).queryForValues(queryForDstField, dstField, sortDirective, DFEnvironmentRO.DEV_NULL);            
            }
        } else if (relatedIDsProvider != null) {
            return relatedIDsProvider.getRelatedIds(parentId, sortDirective);
        } else {
            return getRelatedDestinationFieldValueFromData(parentData, parentId);
        }
    }

    boolean containsParentData() {
        return parentData != null;
    }

    /**
     * Reads the source field's value from the parent row keyed by parentId. A null value gives an
     * empty list and any other value a one-element list, so this path never returns more than one
     * value.
     */
    List<? extends Comparable<?>> getRelatedDestinationFieldValueFromData(RelationalData parentData, Comparable<?> parentId) {
        Comparable<?> childId = (Comparable<?>) parentData.value(parentId, srcField.getId());
        return childId == null ? Collections.<Comparable<?>>emptyList() : Collections.<Comparable<?>>singletonList(childId);
    }

    /**
     * Values are split into batches by ListSplitters, each batch is queried separately, and the
     * ids are appended in batch order. Both paths return a new list.
     */
    List<? extends Comparable<?>> getPrimaryKeys(Collection<? extends Comparable<?>> values) {
        if (relatedIDsProvider == null && (!isDestinationFieldIdField() || isActivationScriptPresent())) {
            List<Comparable<?>> result = Lists.newArrayList();
            List<Comparable<?>> valuesList = Lists.newArrayList(values);
            // The progress environment is finished in the finally block, so its feedback ends even
            // when a batch query throws.
            DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(NbBundle.getMessage(RelationDataProvider.class, "MSG_findingPrimaryKeys"), false);
            try {
                for(List<Comparable<?>> list : ListSplitters.splitByLength(valuesList)) {
                    result.addAll(getPrimaryKeysForBatch(list, env));
                }
            } finally {
                env.getFeedback().finish();
            }
            return result;
        }
        return Lists.newArrayList(values);
    }

    private List<? extends Comparable<?>> getPrimaryKeysForBatch(List<Comparable<?>> list, DFEnvironmentRO env) {
        // Case-insensitive search is turned off so that values match the destination field
        // exactly.
        Map<String, Object> options = ImmutableMap.<String, Object>of("query.option.caseInsensitiveSearch", false);
        // A one-value batch uses EQUALS and a larger batch uses IN_LIST over all its values.
        DFTermExpression query = DFTermsFactory.createFieldOperatorValueExpr(list.size() == 1 ? Operators.EQUALS : Operators.IN_LIST, dstField, options, list.toArray());
        return schema.getDataProvider().queryForIds(dstField.getEntity(), dataTree, query, sortDirective, null, env);
    }
    
}
