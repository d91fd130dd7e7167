/*
 * Relates data-tree vertices through their ancestry. Each vertex's path is built by following
 * incoming edges up to the root and then reversed, so index 0 is the root. The paths are then
 * compared depth by depth. The common parent is the deepest vertex shared by every path at the
 * same depth, and the transitive set gathers every vertex on any path, ordered root-first by
 * depth, without duplicates.
 */
package com.im.df.api.friend.commons;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFDataTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class DFVertexUtils {

    //constructors
    private DFVertexUtils(){}
    
    public static DFDataTree.Vertex getCommonParentVertex(Collection<DFDataTree.Vertex> vertices) {

        Collection<List<DFDataTree.Vertex>> paths = Lists.newArrayList();
        for (DFDataTree.Vertex vertex : vertices) {
            paths.add(Lists.reverse(getParentVertices(vertex)));
        }

        // Example: paths [R,A,B] and [R,A,C] agree at depths 0 and 1, so A is returned. For inputs
        // A and B, where A is B's parent, the paths are [R,A] and [R,A,B], so A itself is the
        // result. Empty input returns null.
        DFDataTree.Vertex result = null;
        for (int i = 0;; i++) {
            Collection<DFDataTree.Vertex> verticesAt = getElementsAt(i, paths);
            // Stops as soon as any path has run out, because fewer vertices than inputs come back
            // at that depth.
            if (verticesAt.size() != vertices.size()) {
                break;
            }

            Set<DFDataTree.Vertex> set = Sets.newHashSet(verticesAt);
            if (set.size() == 1) {
                result = set.iterator().next();
            } else {
                // The first depth with two different vertices ends the search, and the last
                // agreeing vertex is kept.
                return result;
            }
        }

        return result;
    }

    public static Collection<DFDataTree.Vertex> getAllTransitiveVertices(Collection<DFDataTree.Vertex> vertices) {

        Collection<List<DFDataTree.Vertex>> paths = Lists.newArrayList();
        for (DFDataTree.Vertex vertex : vertices) {
            paths.add(Lists.reverse(getParentVertices(vertex)));
        }

        List<DFDataTree.Vertex> result = new ArrayList<>();
        for (int i = 0;; i++) {
            Collection<DFDataTree.Vertex> verticesAt = getElementsAt(i, paths);
            // Only ends once the longest path is exhausted, so every ancestor of every input is
            // included.
            if (verticesAt.isEmpty()) {
                break;
            }

            for (DFDataTree.Vertex v : verticesAt) {
                // List contains keeps first-seen order but costs linear time per check.
                if (!result.contains(v)) {
                    result.add(v);
                }
            }
        }

        return result;
    }

    private static Collection<DFDataTree.Vertex> getElementsAt(int i, Collection<List<DFDataTree.Vertex>> paths) {

        Collection<DFDataTree.Vertex> result = Lists.newArrayList();
        for (List<DFDataTree.Vertex> path : paths) {
            if (path.size() > i) {
                result.add(path.get(i));
            }
        }

        return result;
    }

    /**
     * Recursion depth equals the vertex's depth in the tree. The list runs from the vertex itself
     * up to the root.
     */
    private static List<DFDataTree.Vertex> getParentVertices(DFDataTree.Vertex vertex) {

        List<DFDataTree.Vertex> result = Lists.newArrayList();
        result.add(vertex);

        DFDataTree.Edge incomingEdge = vertex.getIncomingEdge();
        if (incomingEdge != null) {
            DFDataTree.Vertex parentVertex = incomingEdge.getOrigin();
            result.addAll(getParentVertices(parentVertex));
        }

        return result;
    }
}
