/*
 * Checks how DFViewDataRequests.prepareRequest fills a request over the sample tree for root ids 3
 * and 1 and two fields: the compound name on the root and the project title two levels down. Field
 * entries are compared as "fieldId:idsIndex:rowCount".
 */
package com.im.df.api.friend.data;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest.VertexRequest;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.friend.SampleSchema;
import com.im.df.api.friend.data.request.DFItemToItem;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class DFViewDataRequestsTest {

    @Test
    void prepareRequestFillsMasterChildAndInBetweenVertices() {
        SampleSchema s = new SampleSchema();
        RelationalDataRequest request = new RelationalDataRequest(DFItemToItem.createDataTree(s.tree));
        // The ids are given out of order, and the master keeps them in that order.
        List<Integer> ids = List.of(3, 1);
        DFViewDataRequests.prepareRequest(request, s.compoundV, List.of(s.cName, s.pTitle), ids);

        VertexRequest master = vr(request, s.compoundV);
        assertEquals(ids, master.getAllIDs());
        // The root gets its id field before the requested name, both at index 0, with a row count
        // of 2, one per id.
        assertEquals(List.of("c.id:0:2", "c.name:0:2"), fields(master));
        assertFalse(master.wantsToFetchIDsForMultipleParents());

        VertexRequest projects = vr(request, s.projectV);
        // Child vertices use index -1, hold no ids of their own, and fetch ids for up to 2 parents
        // at once.
        assertEquals(List.of("p.title:-1:2"), fields(projects));
        assertChild(projects);
        VertexRequest batches = vr(request, s.batchV);
        // Batches get only their id field: they carry no requested field but lie on the path from
        // the root to projects.
        assertEquals(List.of("b.id:-1:2"), fields(batches));
        assertChild(batches);

        // Branches off that path get no fields.
        assertTrue(vr(request, s.targetV).getFields().isEmpty());
        assertTrue(vr(request, s.noteV).getFields().isEmpty());
    }

    private static void assertChild(VertexRequest vr) {
        assertTrue(vr.wantsToFetchIDsForMultipleParents());
        assertEquals(2, vr.getMaxNumberOfParentIDsDuringFetching());
        assertTrue(vr.getAllIDs().isEmpty());
    }

    private static VertexRequest vr(RelationalDataRequest r, DFDataTree.Vertex v) {
        return r.getVertexRequest(DFItemToItem.createVertex(v));
    }

    private static List<String> fields(VertexRequest vr) {
        return vr.getFields().stream().map(f -> f.getFieldId() + ":" + f.getIdsIndex() + ":" + f.getRowCount())
                .collect(Collectors.toList());
    }
}
