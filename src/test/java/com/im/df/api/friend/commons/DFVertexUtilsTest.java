/*
 * Checks the vertex helpers on the branching sample tree. One helper finds the deepest vertex
 * shared by the root paths of all given vertices; the other lists the given vertices together with
 * their ancestors.
 */
package com.im.df.api.friend.commons;

import static com.im.df.api.friend.commons.DFVertexUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.im.df.api.ddl.DFDataTree.Vertex;
import com.im.df.api.friend.SampleSchema;
import java.util.List;
import org.junit.jupiter.api.Test;

class DFVertexUtilsTest {

    private final SampleSchema s = new SampleSchema();

    @Test
    void findsCommonParentOnBranchingTree() {
        // A vertex counts as its own ancestor: the common parent of projectV and its parent batchV
        // is batchV.
        assertSame(s.batchV, getCommonParentVertex(List.of(s.projectV, s.batchV)));
        assertSame(s.compoundV, getCommonParentVertex(List.of(s.projectV, s.targetV)));
        assertSame(s.compoundV, getCommonParentVertex(List.of(s.detailV, s.targetV, s.batchV)));
        assertSame(s.projectV, getCommonParentVertex(List.of(s.projectV)));
        // An empty list has no common parent and gives null, as do vertices from two different
        // trees.
        assertNull(getCommonParentVertex(List.of()));
        Vertex otherRoot = s.schema.addDataTree("t2", "T2", s.compounds).getRootVertex();
        assertNull(getCommonParentVertex(List.of(s.batchV, otherRoot)));
    }

    @Test
    void listsAllTransitiveVerticesByDepth() {
        // Ancestors are included and the list is ordered by depth: root first, then batchV and
        // targetV, then projectV.
        assertEquals(List.of(s.compoundV, s.batchV, s.targetV, s.projectV),
                getAllTransitiveVertices(List.of(s.projectV, s.targetV)));
        // Repeated vertices appear once.
        assertEquals(List.of(s.compoundV, s.batchV, s.projectV),
                getAllTransitiveVertices(List.of(s.projectV, s.batchV, s.projectV)));
        assertEquals(List.of(), getAllTransitiveVertices(List.of()));
    }
}
