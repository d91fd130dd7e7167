/*
 * Checks that DFItemToItem.createDataTree turns the sample schema's compound tree into a request
 * DataTree. The tree id and name, the root entity and its id field carry over. Each edge keeps its
 * order, direction type and source and destination field ids. Origin and incoming-edge links point
 * at the same objects in both directions.
 */
package com.im.df.api.friend.data.request;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.DirectionType;
import com.chemaxon.ijc.commons.datarequest.api.Edge;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.im.df.api.friend.SampleSchema;
import java.util.List;
import org.junit.jupiter.api.Test;

class DFItemToItemTest {

    @Test
    void dataTreeBecomesRequestTreeWithSameEdges() {
        SampleSchema s = new SampleSchema();
        DataTree tree = DFItemToItem.createDataTree(s.tree);
        assertEquals("tree", tree.getId());
        assertEquals("Compounds tree", tree.getName());
        Vertex root = tree.getRootVertex();
        assertEquals("compounds", root.getEntityId());
        assertEquals("c.id", root.getEntity().getIdFieldId());
        assertEquals("Compounds", root.getEntity().getName());
        // The root is the only vertex with no incoming edge.
        assertFalse(root.getIncomingEdge().isPresent());
        List<Edge> edges = root.getEdges();
        // Edges keep the schema's order: batches 1:N, targets M:N through the family fields,
        // details 1:1 on the shared id, notes 1:N.
        assertEquals(4, edges.size());
        check(edges.get(0), root, "batches", "b.id", DirectionType.ONE_TO_MANY, "c.id", "b.cid");
        check(edges.get(1), root, "targets", "t.id", DirectionType.MANY_TO_MANY, "c.family", "t.family");
        check(edges.get(2), root, "details", "d.id", DirectionType.ONE_TO_ONE, "c.id", "d.id");
        check(edges.get(3), root, "notes", "n.id", DirectionType.ONE_TO_MANY, "c.id", "n.cid");
        Vertex batches = edges.get(0).getDestination();
        assertEquals(1, batches.getEdges().size());
        // The batches vertex has one N:1 edge to projects, and projects has no edges.
        check(batches.getEdges().get(0), batches, "projects", "p.id", DirectionType.MANY_TO_ONE, "b.pid", "p.id");
        assertTrue(batches.getEdges().get(0).getDestination().getEdges().isEmpty());
    }

    /**
     * Asserts that the edge starts at the given vertex object, that its destination's incoming
     * edge is this same edge object, and that the destination entity, id field, direction and
     * field ids are the expected ones.
     */
    private static void check(Edge e, Vertex origin, String entity, String idField, DirectionType type, String src, String dest) {
        assertSame(origin, e.getOrigin());
        assertEquals(entity, e.getDestination().getEntityId());
        assertEquals(idField, e.getDestination().getEntity().getIdFieldId());
        assertSame(e, e.getDestination().getIncomingEdge().get());
        assertEquals(type, e.getDirectionType());
        assertEquals(src, e.getSrcFieldId());
        assertEquals(dest, e.getDestFieldId());
    }
}
