/*
 * Finds the child ids for one parent id by running a query on the schema's data provider. The
 * destination entity is searched, within the data tree, for records whose source entity id field
 * equals the parent id. The ids come back in the given sort order. The data provider is looked up
 * once, from the data tree's schema, when the object is built.
 */
package com.im.df.api.friend.data.request;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Guides data request by querying entities.
 *
 */
final class RelatedIDsProviderUsingQueries extends RelatedIDsProvider {

    private static final Logger LOG = Logger.getLogger(RelatedIDsProviderUsingQueries.class.getName());

    private final DFSchemaDataProvider sdp;

    private final DFDataTree dataTree;

    private final DFField srcIDField;

    private final DFField targetIDField;

    static RelatedIDsProvider create(final DFDataTree dataTree, final DFRelationship.Direction direction) {
        // Both fields are the id fields of the entities that own the relationship's source and
        // destination fields, not the relationship fields themselves.
        return new RelatedIDsProviderUsingQueries(dataTree, direction.getSrcField().getEntity().getIdField(),
                direction.getDestField().getEntity().getIdField()
        );
    }

    private RelatedIDsProviderUsingQueries(DFDataTree dataTree, DFField srcIDField, DFField targetIDField) {
        this.sdp = DFSchemas.find(dataTree).getDataProvider();
        this.dataTree = dataTree;
        this.srcIDField = srcIDField;
        this.targetIDField = targetIDField;
    }

    @Override
    List<? extends Comparable<?>> getRelatedIds(Comparable<?> masterId, final SortDirective sort) {
        // The condition compares the source id field with the single value masterId.
        final DFTermExpression expr = DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, srcIDField, null, new Object[]{masterId});
        final String message = NbBundle.getMessage(RelatedIDsProviderUsingQueries.class, "RelatedIDsProviderUsingQueries.env");
        final DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(message, false);
        try {
            return sdp.queryForIds(targetIDField.getEntity(), dataTree, expr, sort, null, env);
        } finally {
            // The progress feedback is finished even when the query throws.
            env.getFeedback().finish();
        }
    }
}
