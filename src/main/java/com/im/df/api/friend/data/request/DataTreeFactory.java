package com.im.df.api.friend.data.request;

import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;

/**
 * Factory for creating the logical data model (data tree) that will be used by
 * the built-in implementations of the DataRequest.
 *
 */
public interface DataTreeFactory {

    /**
     * Builds the DF-side data tree for a schema from a request-level DataTree.
     */
    public DFDataTree createDataTree(DFSchema schema, DataTree dataTree);

}
