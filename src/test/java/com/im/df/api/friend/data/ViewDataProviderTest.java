/*
 * Drives ViewDataProvider with recording consumers over a result set on the sample tree. Each test
 * checks which notifications and data reach each consumer through start, queries, selection and
 * sort changes, suspend and resume, unregistering and release. Delivery runs on the provider's own
 * threads, so before asserting, the tests either poll for a condition or call settle, which waits
 * for the current tasks. The start helper loads the root ids first, so its first round is known to
 * deliver rows 1, 2 and 3. Each test builds a new provider, which is released after it.
 */
package com.im.df.api.friend.data;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.SampleSchema;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.support.ViewDataConsumer;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ViewDataProviderTest {

    private final SampleSchema s = new SampleSchema();
    private final DFResultSet rs = new DFResultSet(s.tree);
    /**
     * root is the vertex state every Rec reads ids from, and the one on which the tests change
     * selection and sort.
     */
    private final DFResultSet.VertexState root = rs.getRootVertexState();
    private ViewDataProvider p;

    /** Shows the root rows' field; records the data it gets and the calls it receives. */
    class Rec implements ViewDataConsumer {
        final DFField field;
        /**
         * Both lists are appended on provider threads and read on the test thread, hence
         * copy-on-write lists.
         */
        final List<List<?>> data = new CopyOnWriteArrayList<>();
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * selectionChanged returns this; only when it is true does a selection change bring new
         * data.
         */
        volatile boolean wantSelection;
        /**
         * Holds the name of the thread that last called updateData, which tells the two executors
         * apart.
         */
        volatile String thread;

        Rec(DFField field) {
            this.field = field;
        }

        /**
         * Returns null before any data has arrived.
         */
        List<?> last() {
            return data.isEmpty() ? null : data.get(data.size() - 1);
        }

        public Collection<DFDataTree.Vertex> getVertices() {
            return List.of(s.compoundV);
        }

        public void startingViewDataRequest() {
        }

        public boolean prepareRequest(RelationalDataRequest request) {
            List<Comparable<?>> ids = root.getIds();
            if (ids.isEmpty()) {
                return false;
            }
            DFViewDataRequests.prepareRequest(request, root, List.of(field), ids);
            return true;
        }

        public void updateData(EntityDataResponse response) {
            thread = Thread.currentThread().getName();
            // Each response adds a copy of its row ids, in order; the tests mostly read the last
            // one.
            data.add(List.copyOf(response.getData().rowIds()));
        }

        public void viewDataRequestFinished() {
        }

        public void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldIds, List<? extends Comparable<?>> newIds) {
            calls.add("ids " + oldIds + ">" + newIds);
        }

        public boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to) {
            calls.add("sel " + from + ">" + to);
            return wantSelection;
        }

        public void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort) {
            calls.add("sort " + oldSort + ">" + newSort);
        }

        public void setQueryIsRunning(boolean running) {
            calls.add("query " + running);
        }
    }

    /**
     * The marker interface alone makes the provider serve this consumer on its bigger-data
     * executor.
     */
    class Big extends Rec implements ViewDataProvider.BiggerDataConsumer {
        Big(DFField field) {
            super(field);
        }
    }

    @AfterEach
    void release() {
        if (p != null) {
            p.release();
        }
    }

    /**
     * Checks the condition every 10 ms and fails the test once 10 seconds have passed.
     */
    private static void poll(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "condition not reached in 10 s");
            Thread.sleep(10);
        }
    }

    private void query(DFField field, Object value) {
        // Options are null here. In the sample rows, family "A" leaves compounds 1 and 3, and name
        // "caffeine" leaves compound 2.
        rs.applyQuery(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, field, null, value));
    }

    private void settle() throws Exception {
        p.waitForCurrentTasksToFinish(10, SECONDS);
    }

    /** The host has loaded the root ids already, so the provider loads none in the background. */
    private void start(String name, Rec... consumers) throws Exception {
        rs.setLoadIds(root);
        root.reload(DFEnvironmentRO.DEV_NULL);
        p = new ViewDataProvider(rs, name);
        for (Rec c : consumers) {
            p.register(c);
        }
        p.start();
        settle();
        for (Rec c : consumers) {
            // After settling, every consumer has received all three compounds.
            assertEquals(List.of(1, 2, 3), c.last());
        }
    }

    private static boolean threadsAlive(String name) {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().contains("ViewDataProvider-View[" + name + ","));
    }

    @Test
    void startFeedsRegisteredConsumerAndIdsChangeReloadsIt() throws Exception {
        // Root ids are not preloaded here, so the first rows are polled for instead of settled.
        // The consumer that is registered, asked for data and unregistered before start never gets
        // any.
        Rec c = new Rec(s.cName);
        Rec gone = new Rec(s.cMass);
        p = new ViewDataProvider(rs, "job");
        p.register(c);
        p.register(gone);
        p.newDataNeeded(gone);
        p.unregister(gone);
        p.start();
        poll(() -> List.of(1, 2, 3).equals(c.last()));
        query(s.cFamily, "A");
        poll(() -> List.of(1, 3).equals(c.last()));
        assertTrue(c.calls.contains("ids [1, 2, 3]>[1, 3]"), c.calls::toString);
        assertEquals(List.of(), gone.data);
    }

    @Test
    void selectionChangeReloadsOnlyWhenConsumerAsks() throws Exception {
        Rec c = new Rec(s.cName);
        start("selection", c);
        int n = c.data.size();
        // The first selection change is reported from null, but the consumer answers false, so no
        // data follows; the second, answered true, brings exactly one more delivery.
        root.setSelection(new SelectionDescription(List.of(1)));
        settle();
        assertEquals(List.of("sel null>[1]"), c.calls);
        assertEquals(n, c.data.size());
        c.wantSelection = true;
        root.setSelection(new SelectionDescription(List.of(3)));
        settle();
        assertEquals(n + 1, c.data.size());
    }

    @Test
    void changesWhileSuspendedReachConsumerFoldedOnResume() throws Exception {
        Rec c = new Rec(s.cName);
        start("suspend", c);
        int n = c.data.size();
        // While suspended, only the query-running flags arrive, once per query; ids changes,
        // selection changes and data are held back.
        p.suspend(c);
        query(s.cFamily, "A");
        query(s.cName, "caffeine");
        root.setSelection(new SelectionDescription(List.of(2)));
        settle();
        assertEquals(List.of("query true", "query false", "query true", "query false"), c.calls);
        assertEquals(n, c.data.size());
        c.calls.clear();
        // On resume the two queries fold into one ids change, from all three compounds to [2], and
        // the rows are reloaded. The selection set while suspended appears as the from value of
        // the next selection change.
        p.resume(c);
        settle();
        assertEquals(List.of("ids [1, 2, 3]>[2]"), c.calls);
        assertEquals(List.of(2), c.last());

        c.calls.clear();
        n = c.data.size();
        p.suspend(c);
        // Two selection changes made while suspended fold into one, and with wantSelection false
        // no data follows.
        root.setSelection(new SelectionDescription(List.of(1)));
        root.setSelection(new SelectionDescription(List.of(3)));
        p.resume(c);
        settle();
        assertEquals(List.of("sel [2]>[3]"), c.calls);
        assertEquals(n, c.data.size());

        c.calls.clear();
        p.suspend(c);
        // The sort change is reported from the empty sort and brings one reload without the
        // consumer being asked.
        root.setSort(SortDirective.create(new DFField[]{s.cMass}, new boolean[]{false}));
        p.resume(c);
        settle();
        assertEquals(List.of("sort []>" + root.getSort()), c.calls);
        assertEquals(n + 1, c.data.size());
    }

    @Test
    void unregisterCutsConsumerOffAndReleaseStopsExecutors() throws Exception {
        Rec a = new Rec(s.cName), b = new Rec(s.cMass);
        start("release", a, b);
        // Unregistering a suspended consumer and registering it again makes it active: it hears
        // the next query and receives its rows.
        p.suspend(b);
        p.unregister(b);
        p.register(b);
        query(s.cFamily, "A");
        settle();
        assertTrue(b.calls.contains("ids [1, 2, 3]>[1, 3]"), b.calls::toString);
        assertEquals(List.of(1, 3), b.last());

        // Once unregistered, b gets neither calls nor data, while a keeps receiving.
        p.unregister(b);
        b.calls.clear();
        int nb = b.data.size();
        query(s.cName, "caffeine");
        settle();
        assertEquals(List.of(), b.calls);
        assertEquals(nb, b.data.size());
        assertEquals(List.of(2), a.last());

        assertTrue(threadsAlive("release"));
        // After release, no query, data request or new registration reaches any consumer, and the
        // view's threads end.
        p.release();
        a.calls.clear();
        int na = a.data.size();
        query(s.cFamily, "B");
        p.newDataNeeded(a);
        Rec late = new Rec(s.cName);
        p.register(late);
        query(s.cFamily, "A");
        poll(() -> !threadsAlive("release"));
        assertEquals(List.of(), a.calls);
        assertEquals(List.of(), late.calls);
        assertEquals(na, a.data.size());
    }

    @Test
    void biggerDataConsumerHasOwnExecutorAndQueryIsRunningReachesAll() throws Exception {
        Rec r = new Rec(s.cName);
        Big g = new Big(s.cMass);
        start("vdp", r, g);
        // Regular and bigger-data consumers are served on separate threads, whose names carry the
        // view name and the executor kind.
        assertTrue(r.thread.contains("View[vdp, regular]"), r.thread);
        assertTrue(g.thread.contains("View[vdp, bigger-data]"), g.thread);
        query(s.cFamily, "A");
        settle();
        for (Rec c : List.of(r, g)) {
            // Every consumer gets the query start, the ids change and the query end, in that
            // order.
            assertEquals(List.of("query true", "ids [1, 2, 3]>[1, 3]", "query false"), c.calls);
            assertEquals(List.of(1, 3), c.last());
        }
    }
}
