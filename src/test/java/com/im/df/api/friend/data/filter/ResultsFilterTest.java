/*
 * Checks how the query of a result set narrows the child rows of a relational data response once
 * that result set is registered with ResultsFilterRegistry. Each test applies a query to rs,
 * builds a fresh response for compounds 1, 2 and 3 with batch amounts and target names, runs
 * filterResponse and reads the rows of each entity by its id. Filtering happens only when the
 * result set is registered and the current query carries the filterChildData option set to true.
 * Only the last applied query counts, and getFilter hands out a filter that keeps its state after
 * later queries.
 */
package com.im.df.api.friend.data.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataResponse;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.SampleSchema;
import com.im.df.api.friend.data.request.RelationalDataRequests;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ResultsFilterTest {

    /**
     * Option map that asks for child data to be filtered; a term built with null options does not
     * ask for it.
     */
    private static final Map<String, Object> FILTER = Map.of("query.option.filterChildData", true);
    private final SampleSchema s = new SampleSchema();
    private final DFResultSet rs = new DFResultSet(s.tree);

    /**
     * Prepares a request rooted at the compound vertex for ids 1, 2 and 3 that asks for batch
     * amount and target name, keeps the request half of the returned pair and runs it without
     * statistics.
     */
    private RelationalDataResponse process() {
        return RelationalDataRequests.process(s.schema, RelationalDataRequests.prepare(rs, s.compoundV, List.of(1, 2, 3),
                ImmutableSetMultimap.of(s.batchV, s.bAmount, s.targetV, s.tName)).first, null);
    }

    /**
     * Drains the response iterator into a map keyed by entity id; a later response for the same id
     * would replace an earlier one.
     */
    private static Map<String, EntityDataResponse> byEntity(RelationalDataResponse response) {
        Map<String, EntityDataResponse> result = new HashMap<>();
        response.getResponses().forEachRemaining(r -> result.put(r.getEntity().getId(), r));
        return result;
    }

    /**
     * Builds a new unfiltered response on each call, so each assertion sees it filtered by the
     * query rs holds at that moment.
     */
    private Map<String, EntityDataResponse> filtered() {
        return byEntity(RelationalDataRequests.filterResponse(process(), rs));
    }

    /**
     * Copies the row ids in response order, so the equality checks also check order.
     */
    private static List<?> rows(Map<String, EntityDataResponse> responses, String entity) {
        return List.copyOf(responses.get(entity).getData().rowIds());
    }

    private static DFTermExpression eq(DFField field, Object value, Map<String, Object> options) {
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, field, options, value);
    }

    @Test
    void filterChildDataQueryNarrowsChildRowsAndTheirLinks() {
        // Without registration filterResponse finds no filter for rs; the unregistered result set
        // in the next test shows this.
        ResultsFilterRegistry.getInstance().registerResultSet(rs);
        // The term is on a batch field, so only batches are narrowed: 10 and 12 have project 100,
        // while 11 does not.
        rs.applyQuery(eq(s.bPid, 100, FILTER));
        Map<String, EntityDataResponse> r = filtered();
        assertEquals(List.of(1, 2, 3), rows(r, "compounds"));
        assertEquals(List.of(10, 12), rows(r, "batches"));
        // Compound 1 keeps only batch 10 and compound 2 keeps batch 12; the link from 1 to 11 goes
        // with the dropped row.
        assertEquals(ImmutableListMultimap.of(1, 10, 2, 12), ImmutableListMultimap.copyOf(r.get("batches").getParentIDToChildIDsMapping()));
        assertEquals(List.of(1000, 1001), rows(r, "targets"));
    }

    @Test
    void queryNotAskingForFilteringOrUnregisteredResultSetLeavesDataWhole() {
        ResultsFilterRegistry.getInstance().registerResultSet(rs);
        rs.applyQuery(eq(s.bPid, 100, FILTER));
        // The second query replaces the first and carries no filter option, so all three batches
        // and all three links remain.
        rs.applyQuery(eq(s.bPid, 100, null));
        Map<String, EntityDataResponse> r = filtered();
        assertEquals(List.of(10, 11, 12), rows(r, "batches"));
        assertEquals(3, r.get("batches").getParentIDToChildIDsMapping().size());

        DFResultSet other = new DFResultSet(s.tree);
        other.applyQuery(eq(s.bPid, 100, FILTER));
        assertNull(ResultsFilterRegistry.getInstance().getFilter(other));
        assertEquals(List.of(10, 11, 12), rows(byEntity(RelationalDataRequests.filterResponse(process(), other)), "batches"));
    }

    @Test
    void orAcrossEntitiesLeavesVertexWithoutTermsMatchingNothing() {
        ResultsFilterRegistry.getInstance().registerResultSet(rs);
        // The filter option sits on the outer OR, not on its two terms.
        List<DFTermExpression> terms = List.of(eq(s.cName, "caffeine", null), eq(s.bPid, 101, null));
        rs.applyQuery(DFTermsFactory.createExprAndOr(Operators.OR, terms, FILTER));
        Map<String, EntityDataResponse> r = filtered();
        assertEquals(List.of(11), rows(r, "batches"));
        // Under OR the targets vertex has no term of its own, so it matches nothing: no rows and
        // no links.
        assertEquals(List.of(), rows(r, "targets"));
        assertTrue(r.get("targets").getParentIDToChildIDsMapping().isEmpty());

        // Under AND the same vertex keeps all its rows, while batches stay narrowed to 11 in both
        // cases.
        rs.applyQuery(DFTermsFactory.createExprAndOr(Operators.AND, terms, FILTER));
        r = filtered();
        assertEquals(List.of(11), rows(r, "batches"));
        assertEquals(List.of(1000, 1001), rows(r, "targets"));
    }

    @Test
    void getFilterHandsOutSnapshotThatLaterQueryDoesNotChange() {
        ResultsFilterRegistry registry = ResultsFilterRegistry.getInstance();
        registry.registerResultSet(rs);
        rs.applyQuery(eq(s.bPid, 100, FILTER));
        // Snapshot of the filter taken while the filtering query is current.
        ResultsFilter snapshot = registry.getFilter(rs);
        // A later query without the option makes the registry report no batch filter, while the
        // snapshot still has one.
        rs.applyQuery(eq(s.bPid, 101, null));
        assertNull(registry.getFilter(rs).getFilterForEntity(s.batches));
        assertNotNull(snapshot.getFilterForEntity(s.batches));
        // This overload takes the schema and an explicit filter in place of the result set, so the
        // snapshot alone decides the rows.
        assertEquals(List.of(10, 12), rows(byEntity(RelationalDataRequests.filterResponse(process(), s.schema, snapshot)), "batches"));
    }
}
