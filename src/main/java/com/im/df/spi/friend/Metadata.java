/*
 * Supplies a list of data trees; MetadataCapability merges the lists from every registered source.
 */
package com.im.df.spi.friend;

import com.im.df.api.ddl.DFDataTree;

import java.util.List;

public interface Metadata {
    List<DFDataTree> getDataTrees();
}
