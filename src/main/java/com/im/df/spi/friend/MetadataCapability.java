/*
 * Keeps a changeable registry of Metadata sources and answers getDataTrees by joining each
 * registered source's trees into one new list.
 */
package com.im.df.spi.friend;

import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;

import java.util.List;
import java.util.stream.Collectors;

public class MetadataCapability implements DFCapability {
    private final List<Metadata> metadataList;

    public MetadataCapability() {
        metadataList = Lists.newArrayList();
    }

    public void registerMetadata(Metadata metadata) {
        // The list itself is the lock, so adding or removing a source never overlaps a merge in
        // progress.
        synchronized (metadataList) {
            metadataList.add(metadata);
        }
    }

    public void unregisterMetadata(Metadata metadata) {
        synchronized (metadataList) {
            metadataList.remove(metadata);
        }
    }

    /**
     * Trees come out in registration order, and a source registered twice contributes its trees
     * twice.
     */
    public List<DFDataTree> getDataTrees() {
        synchronized (metadataList) {
            return metadataList.stream()
                    .flatMap(metadata -> metadata.getDataTrees().stream())
                    .collect(Collectors.toList());
        }
    }
}
