/*
 * Capability that lists data trees, tells whether a named tree is filtered, and asks for a named
 * tree to be made visible, with a boolean result.
 */
package com.im.df.api.friend.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;

import java.util.List;

public interface FilteredDataTreesCapability extends DFCapability {
    List<DFDataTree> getAllDataTrees();
    boolean isFiltered(String dataTreeName);
    boolean makeDataTreeVisible(String dataTreeName);
}
