/*
 * Runs RelationalDataRequests.prepare and process over the sample schema's compound tree for
 * compound ids 1, 2 and 3. prepare turns vertex and field pairs into a request plus a multi-entity
 * response. process runs a request and hands out one response per entity through an iterator,
 * optionally recording timings and row counts in a Statistics object. The tests check rows and
 * parent-to-child id mappings for 1:N, N:1, M:N and 1:1 relationships, sorting and how its
 * failures surface, and that unknown fields and entities are left out. They also cover
 * cancellation and the id fields prepare adds on its own.
 */
package com.im.df.api.friend.data.request;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.chemaxon.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest.VertexRequest;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.Sort;
import com.chemaxon.ijc.commons.datarequest.api.Statistic;
import com.chemaxon.ijc.commons.datarequest.api.Statistics;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.im.commons.Pair;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.SampleSchema;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class RelationalDataRequestsTest {

    private final SampleSchema s = new SampleSchema();
    /**
     * Root selection passed to every prepare call.
     */
    private final List<Integer> ids = List.of(1, 2, 3);

    @Test
    void processGivesRowsAndMappingsForEveryRelationshipType() {
        // Collected during process and read back through the per-vertex and per-entity-response
        // getters below.
        Statistics st = new Statistics();
        // Two notes of one compound through the virtual relationship: each child is mapped once.
        s.notes.addRow(Map.of("n.id", 502, "n.cid", 3, "n.text", "n3b"));
        // Asks for one field on each vertex of the tree.
        Map<String, EntityDataResponse> r = run(prepare(s.compoundV, s.cName, s.batchV, s.bAmount, s.projectV, s.pTitle,
                s.targetV, s.tName, s.detailV, s.dInfo, s.noteV, s.nText).first, st);
        assertEquals(Set.of("compounds", "batches", "projects", "targets", "details", "notes"), r.keySet());
        assertEquals("1=aspirin 2=caffeine 3=ibuprofen", rows(r.get("compounds"), "c.name"));
        assertEquals("10=5 11=2 12=7", rows(r.get("batches"), "b.amount"));
        // 1:N: compound 1 has batches 10 and 11, and compound 2 has 12; compound 3 has no batch,
        // so it has no key.
        assertEquals(Map.of(1, List.of(10, 11), 2, List.of(12)), map(r.get("batches")));
        assertEquals("100=Alpha 101=Beta", rows(r.get("projects"), "p.title"));
        // N:1: project 100 is listed once as a row, yet it is the parent's child under both batch
        // 10 and batch 12.
        assertEquals(Map.of(10, List.of(100), 11, List.of(101), 12, List.of(100)), map(r.get("projects")));
        assertEquals("1000=COX 1001=ADORA", rows(r.get("targets"), "t.name"));
        // M:N through family: compounds 1 and 3 both map to target 1000.
        assertEquals(Map.of(1, List.of(1000), 2, List.of(1001), 3, List.of(1000)), map(r.get("targets")));
        assertEquals("1=d1 2=d2", rows(r.get("details"), "d.info"));
        // 1:1 on the shared id: compound 3 has no detail row, so it has no entry.
        assertEquals(Map.of(1, List.of(1), 2, List.of(2)), map(r.get("details")));
        assertEquals("500=n1 501=n3 502=n3b", rows(r.get("notes"), "n.text"));
        // Both notes of compound 3 appear once each and in id order, 501 then 502.
        assertEquals(Map.of(1, List.of(500), 3, List.of(501, 502)), map(r.get("notes")));

        // The response exposes the same statistic object that st holds; the projects row count is
        // 3, one more than the two project rows returned.
        assertSame(st.getVertexStatistic("projects"), r.get("projects").getVertexStatistic().get());
        assertEquals(3, st.getVertexStatistic("projects").getRowsNumber());
        // A value of -1 means the time was never set.
        assertNotEquals(-1, st.getVertexStatistic("compounds").getSubmitTime());
        assertNotEquals(-1, st.getVertexStatistic("targets").getSubmitTime());
        assertNotEquals(-1, st.getVertexStatistic("targets").getEndRetrieveTime());
        Statistic er = r.get("projects").getEntityResponseStatistic().get();
        assertSame(st.getEntityResponseStatistic("projects"), er);
        // Filled by the fetch on the executor: wait for it. (Access times and the row count are
        // left out: they are set only when the fetch is still running at the first getData.)
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            while (er.getEndRetrieveTime() == -1) {
                Thread.onSpinWait();
            }
        });

        // An empty parent selection gives the children of no parent.
        RelationalDataRequest none = new RelationalDataRequest(DFItemToItem.createDataTree(s.tree), DFItemToItem.createVertex(s.compoundV));
        vr(none, s.compoundV).addFieldRequest("c.id", ids);
        vr(none, s.compoundV).setSelectedIds(List.of());
        vr(none, s.batchV).addFieldRequest("b.amount", 10);
        // With no rows, rows returns the empty string.
        assertEquals("", rows(run(none, null).get("batches"), "b.amount"));
    }

    @Test
    void sortOnTheChildGroupOrdersChildIdsAndUnknownSortFieldFails() {
        RelationalDataRequest req = prepare(s.batchV, s.bAmount, s.targetV, s.tName).first;
        // Sorts the batch group by amount, descending: 12 (7), 10 (5), 11 (2).
        vr(req, s.batchV).getVertexRequestGroup().addSort(Sort.of(new FieldReference("batches", "b.amount"), Sort.SortType.DESCENDING));
        EntityDataResponse batches = run(req, null).get("batches");
        assertEquals(List.of(12, 10, 11), new ArrayList<>(batches.getData().rowIds()));
        // The sort reorders the row ids, while compound 1 still lists batch 10 before 11 in the
        // mapping.
        assertEquals(Map.of(1, List.of(10, 11), 2, List.of(12)), map(batches));
        // No Statistics was passed, so the response has no vertex statistic.
        assertFalse(batches.getVertexStatistic().isPresent());

        RelationalDataRequest bad = prepare(s.batchV, s.bAmount).first;
        vr(bad, s.batchV).getVertexRequestGroup().addSort(Sort.of(new FieldReference("batches", "b.nope"), Sort.SortType.ASCENDING));
        // For a 1:N child the unknown sort field fails directly, with an IllegalStateException
        // whose message names the field.
        assertTrue(assertThrows(IllegalStateException.class, () -> run(bad, null)).getMessage().contains("b.nope"));

        // M:N children are worked out on the executor; the failure comes back to the reader.
        RelationalDataRequest badMN = prepare(s.targetV, s.tName).first;
        vr(badMN, s.targetV).getVertexRequestGroup().addSort(Sort.of(new FieldReference("targets", "t.nope"), Sort.SortType.ASCENDING));
        // The reader gets its own IllegalStateException; the one that names t.nope is its cause.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> run(badMN, null));
        assertTrue(e.getCause() instanceof IllegalStateException && e.getCause().getMessage().contains("t.nope"), e::toString);
    }

    @Test
    void unknownFieldsAndEntitiesAreLeftOut() {
        RelationalDataRequest req = prepare(s.compoundV, s.cName, s.detailV, s.dInfo).first;
        // Unknown field on the root vertex.
        vr(req, s.compoundV).addFieldRequest("c.nope", ids);
        // The only field asked of projects is unknown, so projects gives no response.
        vr(req, s.projectV).addFieldRequest("p.nope", Integer.MAX_VALUE);
        vr(req, s.batchV).addFieldRequest("b.id", Integer.MAX_VALUE);
        // Removes the details entity from the schema after prepare, so its vertex is skipped when
        // the request runs.
        s.schema.getEntities().getItems().remove(s.details);
        Map<String, EntityDataResponse> r = run(req, null);
        // Only compounds and batches come back; batches has a response because its id field is
        // known.
        assertEquals(Set.of("compounds", "batches"), r.keySet());
        assertEquals("1=aspirin 2=caffeine 3=ibuprofen", rows(r.get("compounds"), "c.name"));
    }

    @Test
    void cancelledResponseYieldsNothing() {
        RelationalDataRequest req = prepare(s.compoundV, s.cName, s.batchV, s.bAmount).first;
        RelationalDataResponse resp = RelationalDataRequests.process(s.schema, req, null);
        // Cancelling before the first read leaves the iterator empty.
        resp.cancel();
        assertFalse(resp.getResponses().hasNext());

        resp = RelationalDataRequests.process(s.schema, prepare(s.compoundV, s.cName, s.batchV, s.bAmount).first, null);
        Iterator<EntityDataResponse> it = resp.getResponses();
        assertEquals("compounds", it.next().getEntity().getId());
        // Cancelling after one response stops the rest, even though batches was asked for.
        resp.cancel();
        assertFalse(it.hasNext());
    }

    @Test
    void prepareRequestsMasterIdsAndTransitiveIdFields() {
        // Batches lies between compounds and projects and is asked for nothing, so prepare marks
        // it as transitive.
        Pair<RelationalDataRequest, MultiEntityDataResponse> p = prepare(s.compoundV, s.cMass, s.projectV, s.pTitle);
        assertEquals(Set.of(DFItemToItem.createVertex(s.batchV)), p.second.getTransitiveVertices());
        // Entries read fieldId:idsIndex:rowCount; prepare adds c.id to the root, and both root
        // fields cover index 0 with 3 rows, the size of ids.
        assertEquals(List.of("c.id:0:3", "c.mass:0:3"), fields(vr(p.first, s.compoundV)));
        assertEquals(ids, vr(p.first, s.compoundV).getAllIDs());
        for (DFDataTree.Vertex v : List.of(s.batchV, s.projectV)) {
            VertexRequest vr = vr(p.first, v);
            // Child vertices fetch ids for many parents at once, with no limit on the number of
            // parent ids.
            assertTrue(vr.wantsToFetchIDsForMultipleParents());
            assertEquals(Integer.MAX_VALUE, vr.getMaxNumberOfParentIDsDuringFetching());
        }
        // The transitive vertex gets only its id field, with index -1 and an unlimited row count.
        assertEquals(List.of("b.id:-1:" + Integer.MAX_VALUE), fields(vr(p.first, s.batchV)));
        // Targets is not asked for and is not on the path to projects, so it gets no fields.
        assertTrue(vr(p.first, s.targetV).getFields().isEmpty());
        Map<String, EntityDataResponse> r = run(p.first, null);
        // Projects still map to batch ids through the transitive batches vertex.
        assertEquals(Map.of(10, List.of(100), 11, List.of(101), 12, List.of(100)), map(r.get("projects")));
    }

    /**
     * Takes alternating vertex and field arguments; LinkedHashMultimap keeps their order. The
     * result set is null.
     */
    private Pair<RelationalDataRequest, MultiEntityDataResponse> prepare(Object... vertexFieldPairs) {
        SetMultimap<DFDataTree.Vertex, DFField> m = LinkedHashMultimap.create();
        for (int i = 0; i < vertexFieldPairs.length; i += 2) {
            m.put((DFDataTree.Vertex) vertexFieldPairs[i], (DFField) vertexFieldPairs[i + 1]);
        }
        return RelationalDataRequests.prepare(null, s.compoundV, ids, m);
    }

    /**
     * Keys responses by entity id in arrival order; the preemptive 10-second timeout turns a hang
     * into a failure.
     */
    private Map<String, EntityDataResponse> run(RelationalDataRequest req, Statistics st) {
        return assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            Map<String, EntityDataResponse> r = new LinkedHashMap<>();
            RelationalDataRequests.process(s.schema, req, st).getResponses().forEachRemaining(e -> r.put(e.getEntity().getId(), e));
            return r;
        });
    }

    /**
     * Looks the vertex request up by the converted vertex, so createVertex must give an equal key
     * on each call.
     */
    private static VertexRequest vr(RelationalDataRequest r, DFDataTree.Vertex v) {
        return r.getVertexRequest(DFItemToItem.createVertex(v));
    }

    /**
     * Joins "id=value" pairs for each row with spaces, in row order.
     */
    private static String rows(EntityDataResponse e, String field) {
        return e.getData().rowIds().stream().map(id -> id + "=" + e.getData().value(id, field)).collect(Collectors.joining(" "));
    }

    private static Object map(EntityDataResponse e) {
        return e.getParentIDToChildIDsMapping().asMap();
    }

    /**
     * Formats each field request as fieldId:idsIndex:rowCount to match the expected strings.
     */
    private static List<String> fields(VertexRequest vr) {
        return vr.getFields().stream().map(f -> f.getFieldId() + ":" + f.getIdsIndex() + ":" + f.getRowCount()).collect(Collectors.toList());
    }
}
