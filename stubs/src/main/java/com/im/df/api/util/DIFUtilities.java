// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.util;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;

public final class DIFUtilities {

    private DIFUtilities() {
    }

    /** @return the item's first capability of that class, or null (also for a null item) */
    public static <T> T findCapability(DFItem item, Class<T> cls) {
        if (item == null) {
            return null;
        }
        for (DFCapability capability : item.getCapabilities()) {
            if (cls.isInstance(capability)) {
                return cls.cast(capability);
            }
        }
        return null;
    }

    /** @return the vertex of that entity in the vertex's data tree, or null */
    public static DFDataTree.Vertex findEntityInDataTree(DFDataTree.Vertex vertex, DFEntity entity) {
        return findVertex(vertex.getDataTree().getRootVertex(), entity);
    }

    private static DFDataTree.Vertex findVertex(DFDataTree.Vertex vertex, DFEntity entity) {
        if (vertex.getEntity().equals(entity)) {
            return vertex;
        }
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            DFDataTree.Vertex found = findVertex(edge.getDestination(), entity);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
