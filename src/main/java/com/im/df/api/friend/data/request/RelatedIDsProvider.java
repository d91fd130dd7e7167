package com.im.df.api.friend.data.request;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.SortDirective;

import java.util.List;

/**
 * Interface for data request implementors that want to guide that process on
 * how IDs are related between parent and child.
 *
 */
abstract class RelatedIDsProvider {

    /**
     * The only implementation resolves related ids with queries.
     */
    static RelatedIDsProvider create(final DFDataTree dataTree, final DFRelationship.Direction direction) {
        return RelatedIDsProviderUsingQueries.create(dataTree, direction);
    }

    /**
     * Returns child IDs that are related to a specified parent ID.
     *
     * @param masterId the ID of a record from the parent entity for which
     * related IDs should be obtained.
     * @return list of child IDs
     */
    abstract List<? extends Comparable<?>> getRelatedIds(Comparable<?> masterId, final SortDirective sort);
}
