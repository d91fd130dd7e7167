/*
 * Connects a result set's per-vertex states to registered view data consumers and reloads consumer
 * data in the background. A property listener on the result set and on each tracked vertex state
 * turns ids, selection and sort changes into consumer callbacks, and marks affected consumers
 * dirty. Dirty consumers are drained by reloads on two single-thread executors: one for
 * BiggerDataConsumer instances and one for the rest. A suspended consumer has its changes recorded
 * per vertex instead, then replayed when it resumes. Events cause no reloads until start has run,
 * and release detaches every listener and stops both executors.
 */
package com.im.df.api.friend.data;

import com.chemaxon.ijc.commons.datarequest.api.DataRequestException;
import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.Edge;
import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.friend.commons.DFVertexUtils;
import com.im.df.api.friend.data.request.DFItemToItem;
import com.im.df.api.friend.data.request.RelationalDataRequests;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.support.ViewDataConsumer;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

public final class ViewDataProvider {
    private static final Logger LOG = Logger.getLogger(ViewDataProvider.class.getName());
    /**
     * Shared by all providers; loadIdsFor posts id reloads for vertex states here, off the
     * caller's thread.
     */
    private static final RequestProcessor REQUEST_PROCESSOR = new RequestProcessor(ViewDataProvider.class);

    /**
     * Logged at FINER by reloadData when a reload ends, so a log handler can detect that point.
     */
    @VisibleForTesting
    public static final String RELOAD_DATA_FINISHED_HOOK = "Reload data finished";
    /**
     * Logged at FINER by reloadData just before the combined request is processed.
     */
    @VisibleForTesting
    public static final String PROCESSING_REQUEST_HOOK = "Processing request";

    /**
     * Copy-on-write, so the event handlers and the listener can iterate without the provider lock
     * while register or unregister change the set.
     */
    private final Set<ViewDataConsumer> consumers;
    /**
     * Consumers waiting for a reload; reloadData locks this set while it takes and removes a
     * batch, so those two steps happen together.
     */
    private final Set<ViewDataConsumer> dirtyConsumers;
    private final SuspendedConsumers suspendedConsumers;
    private final DFResultSet resultSet;
    /**
     * Vertex states that currently carry the listener, rebuilt from the consumers' vertices by
     * refreshVertexStates.
     */
    @GuardedBy("this")
    private final Set<DFResultSet.VertexState> vertexStates;
    private final PropertyChangeListener listener;
    /**
     * False before start and after release; while false, scheduleDataReload does nothing and
     * register attaches no listeners.
     */
    private volatile boolean started;
    /**
     * Progress feedback for regular reloads only; bigger-data reloads pass null to reportProgress
     * and show none.
     */
    private final ViewDataProviderFeedback regularConsumersFeedback = new ViewDataProviderFeedback();
    /**
     * One thread each, so reloads within a group run one at a time while the two groups run
     * alongside each other.
     */
    private final ExecutorService regularConsumersExecutor;
    private final ExecutorService biggerDataConsumersExecutor;
    /**
     * Future of the latest scheduled regular reload; scheduleDataReload cancels and replaces it.
     */
    @GuardedBy("this")
    private CompletableFuture<?> regularDataFuture;
    @GuardedBy("this")
    private CompletableFuture<?> biggerDataFuture;

    private final String name;

    /**
     * @param rs data storage
     * @param name name describing the view rendered by this ViewDataProvider
     */
    public ViewDataProvider(DFResultSet rs, String name) {
        this.resultSet = rs;
        this.consumers = Sets.newCopyOnWriteArraySet();
        this.vertexStates = Sets.newHashSet();
        this.listener = new DataStorageListener();
        // The name goes into a thread-name format pattern where %s is the thread index, so a
        // literal percent sign must be doubled; for example "50% view" becomes "50%% view" and
        // shows as "50% view".
        String escapedName = name.replace("%", "%%");
        this.regularConsumersExecutor = Executors.newFixedThreadPool(1, namingThreadFactory(
                "ViewDataProvider-View[" + escapedName + ", regular]-executor-%s"));
        this.biggerDataConsumersExecutor = Executors.newFixedThreadPool(1, namingThreadFactory(
                "ViewDataProvider-View[" + escapedName + ", bigger-data]-executor-%s"));
        // Synchronized wrapper, because newDataNeeded and the event handlers add to it from other
        // threads without the provider lock.
        this.dirtyConsumers = Collections.synchronizedSet(new HashSet<ViewDataConsumer>());
        this.suspendedConsumers = new SuspendedConsumers();
        this.name = name;
    }

    /**
     * Unregisters all view data consumers and removes all listeners.
     */
    public void release() {
        release(true);
    }

    /**
     * With shutDownExecutor false, as start uses it, the executors and the progress feedback are
     * kept so the provider can run again.
     */
    private void release(boolean shutDownExecutor) {
        synchronized (this) {
            // Cleared first so that scheduleDataReload ignores any event that arrives during or
            // after release.
            started = false;
            if (!consumers.isEmpty()) {
                LOG.log(Level.WARNING, "Some consumers were not unregistered: {0}", consumers.toString());
                consumers.clear();
            }
            if (!dirtyConsumers.isEmpty()) {
                LOG.log(Level.WARNING, "There are some dirty consumers left: {0}",
                        dirtyConsumers.toString());
                dirtyConsumers.clear();
            }
            // The listener is detached from each tracked state, but vertexStates itself is not
            // cleared here.
            for (DFResultSet.VertexState vs : vertexStates) {
                vs.removePropertyChangeListener(listener);
            }
            resultSet.removePropertyChangeListener(listener);
            if (shutDownExecutor) {
                // shutdownNow interrupts a running reload, and reloadData then skips
                // viewDataRequestFinished.
                regularConsumersExecutor.shutdownNow();
                biggerDataConsumersExecutor.shutdownNow();
                regularConsumersFeedback.finish();
            }
        }
    }

    /**
     * register consumer of data
     * @param consumer to register
     */
    public synchronized void register(ViewDataConsumer consumer) {
        // A duplicate registration is ignored and changes nothing else.
        if (!consumers.add(consumer)) {
            LOG.log(Level.FINE, "consumer already registered: {0}", consumer);
            return;
        }
        // Before start nothing more is done, since start attaches listeners for all consumers. The
        // consumer is not marked dirty here, so its data comes with the next event or
        // newDataNeeded call.
        if (started) {
            LOG.log(Level.FINE, "consumer registered: {0}", consumer);
            addVertexStateListener(consumer);
            loadIdsToVertexStates();
        }
    }

    /**
     * Unregister consumer of data and remove all vertex states that belongs in exclusive way
     * only to this consumer.
     * @param consumer to unregister
     */
    public synchronized void unregister(ViewDataConsumer consumer) {
        // Suspension and any pending reload are dropped even when the consumer was never
        // registered.
        suspendedConsumers.remove(consumer);
        dirtyConsumers.remove(consumer);
        if (!consumers.remove(consumer)) {
            LOG.log(Level.FINE, "unknown consumer to unregister: {0}", consumer);
        } else {
            if (started) {
                // Rebuilds the listeners from the remaining consumers, so states used only by this
                // consumer stop being watched.
                refreshVertexStates();
            }
        }
    }

    /**
     * Suspends given consumer, so it won't receive events about data changes. Accumulates desired
     * events. Reliable through synchronization, accurate but slower more than
     * {@link #newDataNeeded(ViewDataConsumer)}
     *
     * @param consumer to be suspended
     */
    public synchronized void suspend(ViewDataConsumer consumer) {
        // Throws IllegalStateException for an unregistered consumer. Suspending a consumer that is
        // already suspended replaces its record and discards the changes gathered so far.
        Preconditions.checkState(consumers.contains(consumer), "tried to suspend unknown consumer: " + consumer);
        suspendedConsumers.suspend(consumer);
    }

    /**
     * Resumes a suspended consumer, so it may start receiving events about data changes again and
     * gets notified through its idsChanged, selectionChanged and sortDirectiveChanged methods about
     * the changes which happened during suspension. Reliable through synchronization, accurate but
     * slower more than {@link #newDataNeeded(ViewDataConsumer)}
     *
     * @param consumer to be resumed
     */
    public synchronized void resume(ViewDataConsumer consumer) {
        Preconditions.checkState(consumers.contains(consumer), "tried to resume unknown consumer: " + consumer);
        // resume replays the recorded changes and returns true only if one of them may need new
        // data, so a reload is scheduled only then.
        if (suspendedConsumers.resume(consumer)) {
            newDataNeeded(consumer);
        }
    }

    /**
     * Informs ViewDataProvider that data are needed to be reloaded for given consumer. Reliable,
     * not accurate and faster more than {@link #resume(ViewDataConsumer)} and {@link
     * #suspend(ViewDataConsumer)}
     *
     * @param consumer to receive new data
     */
    public void newDataNeeded(ViewDataConsumer consumer) {
        // Needs no provider lock: the set is synchronized and scheduleDataReload locks itself.
        // Before start the consumer just stays dirty.
        dirtyConsumers.add(consumer);
        scheduleDataReload();
    }

    public void start() {
        synchronized (this) {
            // A second start logs an exception to capture the stack trace, then releases without
            // stopping the executors, which also drops every registered consumer.
            if (started) {
                String msg = "Attempt to start ViewDataProvider[" + name + "] more then once.";
                LOG.log(Level.INFO, "WARNING: " + msg, new IllegalStateException(msg));
                release(false);
            }
            // started is still false during these steps, so events fired by listener attachment or
            // id loading schedule no reload; the consumers are marked dirty after the lock is
            // released instead.
            refreshVertexStates();
            loadIdsToVertexStates();
            resultSet.addPropertyChangeListener(listener);
            started = true;
        }
        // Every consumer is marked dirty so the first reload covers all of them.
        dirtyConsumers.addAll(consumers);
        scheduleDataReload();
    }

    /**
     * Runs on an executor thread; the predicate picks either BiggerDataConsumer instances or all
     * other consumers from the dirty set.
     */
    private void reloadData(Predicate<? super ViewDataConsumer> predicate) {
        // Blocks while the request is processed, so it must not run on the Swing event thread.
        Preconditions.checkState(!EventQueue.isDispatchThread(), "Supposed to be called from non-EDT");
        Set<? extends ViewDataConsumer> consumersToReload;
        // Copying and removing under the set's lock means a consumer marked dirty concurrently is
        // either in this batch or left for the next one, never lost.
        synchronized (dirtyConsumers) {
            consumersToReload = ImmutableSet.copyOf(Iterables.filter(dirtyConsumers, predicate));
            dirtyConsumers.removeAll(consumersToReload);
        }
        if (consumersToReload.isEmpty()) {
            return;
        }
        LOG.log(Level.FINE, "Reloading data for consumers: {0}", consumersToReload);
        // Records who got startingViewDataRequest, so that only those consumers get
        // viewDataRequestFinished, even if a later call throws.
        Set<ViewDataConsumer> startedConsumers = Sets.newLinkedHashSet();

        try {
            for (ViewDataConsumer consumer : consumersToReload) {
                startedConsumers.add(consumer);
                consumer.startingViewDataRequest();
            }
            // Every consumer adds to one combined request, but only those whose prepareRequest
            // returned true receive responses.
            Pair<RelationalDataRequest, Set<ViewDataConsumer>> consumersRequest = prepareRequest(consumersToReload);
            LOG.finer(PROCESSING_REQUEST_HOOK);
            // Each entity response is handed to each interested consumer, in response order.
            RelationalDataResponse relDataResponse = RelationalDataRequests.process(
                    DFSchemas.find(resultSet.getDataTree()), consumersRequest.first, null);
            Iterator<EntityDataResponse> responses = relDataResponse.getResponses();
            while (responses.hasNext()) {
                EntityDataResponse response = responses.next();
                for (ViewDataConsumer interestedConsumer : consumersRequest.second) {
                    interestedConsumer.updateData(response);
                }
            }
        } finally {
            // Thread.interrupted also clears the flag. A failing viewDataRequestFinished is logged
            // so that the remaining consumers are still notified.
            if (!Thread.interrupted()) {
                for (ViewDataConsumer consumer : startedConsumers) {
                    try {
                        consumer.viewDataRequestFinished();
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "viewDataRequestFinished failed for " + consumer, e);
                    }
                }
            } else {
                LOG.info("Skipping viewDataRequestFinished, because the task was interrupted.");
            }
            LOG.finer(RELOAD_DATA_FINISHED_HOOK);
        }
    }

    /**
     * Called by the listener for the "ids" property. Only consumers that use the changed vertex
     * are considered: suspended ones have the change recorded, the others are notified and marked
     * dirty. One reload is scheduled after the loop however many consumers were affected.
     */
    private void idsChanged(DFResultSet.VertexState vs,
            List<? extends Comparable<?>> oldIDs, List<? extends Comparable<?>> newIDs) {
        LOG.log(Level.FINEST, "idsChanged, vs: {0}, from: {1}, to: {2}",
                new Object[]{vs, oldIDs.size(), newIDs.size()});
        boolean reloadData = false;
        DFDataTree.Vertex v = vs.getVertex();
        for (ViewDataConsumer consumer : consumers) {
            if (!consumer.getVertices().contains(v)) {
                continue;
            }
            LOG.log(Level.FINEST, "  consumer candidate: {0}", consumer);
            boolean isSuspended = suspendedConsumers.idsChanged(consumer, vs, oldIDs, newIDs);
            if (!isSuspended) {
                LOG.log(Level.FINEST, "    consumer dirty");
                consumer.idsChanged(vs, oldIDs, newIDs);
                dirtyConsumers.add(consumer);
                reloadData = true;
            } else {
                LOG.log(Level.FINEST, "    consumer suspended");
            }
        }
        if (reloadData) {
            scheduleDataReload();
        }
    }

    /**
     * Unlike the ids and sort paths, a consumer is marked dirty only when its selectionChanged
     * returns true.
     */
    private void selectionChanged(DFResultSet.VertexState vs,
            SelectionDescription from, SelectionDescription to) {
        LOG.log(Level.FINEST, "selectionChanged, vs: {0}, from: {1}, to: {2}", new Object[]{vs, from, to});
        boolean reloadData = false;
        DFDataTree.Vertex v = vs.getVertex();
        for (ViewDataConsumer consumer : consumers) {
            if (!consumer.getVertices().contains(v)) {
                continue;
            }
            LOG.log(Level.FINEST, "  consumer candidate: {0}", consumer);
            boolean isSuspended = suspendedConsumers.selectionChanged(consumer, vs, from, to);
            if (!isSuspended) {
                LOG.log(Level.FINEST, "    consumer dirty");
                if (consumer.selectionChanged(vs, from, to)) {
                    dirtyConsumers.add(consumer);
                    reloadData = true;
                }
            } else {
                LOG.log(Level.FINEST, "    consumer suspended");
            }
        }
        if (reloadData) {
            scheduleDataReload();
        }
    }

    /**
     * Like idsChanged, each consumer that is notified is always marked dirty.
     */
    private void sortDirectiveChanged(DFResultSet.VertexState vs,
            SortDirective oldSort, SortDirective newSort) {
        LOG.log(Level.FINEST, "sortDirectiveChanged, vs: {0}, from: {1}, to: {2}", new Object[]{vs, oldSort, newSort});
        boolean reloadData = false;
        DFDataTree.Vertex v = vs.getVertex();
        for (ViewDataConsumer consumer : consumers) {
            if (!consumer.getVertices().contains(v)) {
                continue;
            }
            LOG.log(Level.FINEST, "  consumer candidate: {0}", consumer);
            boolean isSuspended = suspendedConsumers.sortDirectiveChanged(consumer, vs, oldSort, newSort);
            if (!isSuspended) {
                LOG.log(Level.FINEST, "    consumer dirty");
                consumer.sortDirectiveChanged(vs, oldSort, newSort);
                dirtyConsumers.add(consumer);
                reloadData = true;
            } else {
                LOG.log(Level.FINEST, "    consumer suspended");
            }
        }
        if (reloadData) {
            scheduleDataReload();
        }
    }

    /**
     * Builds a data request tree from the result set's tree, which every consumer extends in turn.
     * On a DataRequestException both trees are dumped at INFO for comparison and the exception is
     * rethrown; it then leaves reloadData and reaches reportProgress wrapped in a
     * CompletionException.
     */
    private Pair<RelationalDataRequest, Set<ViewDataConsumer>> prepareRequest(Iterable<? extends ViewDataConsumer> consumers) {
        DataTree dataTree = DFItemToItem.createDataTree(resultSet.getDataTree());
        RelationalDataRequest request = new RelationalDataRequest(dataTree);
        Set<ViewDataConsumer> interestedConsumers = Sets.newHashSet();

        try {
            for (ViewDataConsumer consumer : consumers) {
                if (consumer.prepareRequest(request)) {
                    interestedConsumers.add(consumer);
                }
            }
        } catch (DataRequestException dre) {
            LOG.info("Dumping DFDataTree structure:");
            dumpDFVertex(LOG, Level.INFO, resultSet.getDataTree().getRootVertex(), 1);

            LOG.info("Dumping Data Request DataTree structure:");
            dumpDRVertex(LOG, Level.INFO, dataTree.getRootVertex(), 1);

            throw dre;
        }
        return Pair.of(request, interestedConsumers);
    }

    /**
     * Called for each change that needs data. cancel(false) never interrupts, so a reload already
     * running carries on, while a queued one is skipped. Nothing is lost by that, because the
     * replacement task drains whatever is left in the dirty set.
     */
    private synchronized void scheduleDataReload() {
        if (!started) {
            return;
        }
        if (regularDataFuture != null) {
            regularDataFuture.cancel(false);
        }
        regularDataFuture = CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                // Created inside the task, so a progress indicator appears only once a regular
                // reload actually starts.
                regularConsumersFeedback.ensureExisting();
                reloadData(Predicates.not(BiggerDataConsumer.INSTANCEOF));
            }
        }, regularConsumersExecutor);
        // The handler also runs on cancellation and on failure, and it decides whether the
        // feedback is finished.
        regularDataFuture.handle((result, exception) -> reportProgress(result, exception, regularConsumersFeedback));

        if (biggerDataFuture != null) {
            biggerDataFuture.cancel(false);
        }
        biggerDataFuture = CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                reloadData(BiggerDataConsumer.INSTANCEOF);
            }
        }, biggerDataConsumersExecutor);
        biggerDataFuture.handle((result, exception) -> reportProgress(result, exception, null));
    }

    @VisibleForTesting
    public Throwable reportProgress(Object result, Throwable throwable, ViewDataProviderFeedback feedback) {
        if (throwable instanceof CancellationException) {
            return throwable;
        }
        Throwable cause = null;
        if (throwable instanceof CompletionException) {
            cause = throwable.getCause();
            if (cause instanceof InterruptedException) {
                return cause;
            }
            if (cause != null) {
                LOG.log(Level.SEVERE, "reloading data failed", cause);
            }
        }

        if (feedback != null) {
            feedback.finish();
        }
        return cause;
    }

    /**
     * Marker interface: consumers implementing it are reloaded on the bigger-data executor,
     * alongside regular consumers rather than queued behind them.
     */
    public interface BiggerDataConsumer {
        public static final Predicate<Object> INSTANCEOF = Predicates.instanceOf(BiggerDataConsumer.class);
    }

    @VisibleForTesting
    public static class ViewDataProviderFeedback {
        private DFFeedback currentFeedback;

        public synchronized void ensureExisting() {
            if (currentFeedback == null) {
                currentFeedback = createDefaultEnvironmentRO().getFeedback();
            }
        }

        public synchronized void finish() {
            if (currentFeedback != null) {
                currentFeedback.finish();
                currentFeedback = null;
            }
        }

        private DFEnvironmentRO createDefaultEnvironmentRO() {
            return EnvUtils.createDefaultEnvironmentRO(NbBundle.getMessage(
                    ViewDataProvider.class, "VDP.ProgressBarMessage"), false);
        }
    }

    /**
     * Attached to the result set and to tracked vertex states. The ids, selection and sort events
     * are cast on the assumption that their source is a vertex state. queryIsRunning goes to every
     * consumer, whatever its vertices and even when suspended. Other property names are ignored.
     */
    private class DataStorageListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String pName = evt.getPropertyName();
            Object source = evt.getSource();
            Object oldValue = evt.getOldValue();
            Object newValue = evt.getNewValue();
            if (pName.equals("selection")) {
                selectionChanged((DFResultSet.VertexState) source,
                        (SelectionDescription) oldValue, (SelectionDescription) newValue);
            } else if (pName.equals("ids")) {
                idsChanged((DFResultSet.VertexState) source,
                        (List<? extends Comparable<?>>) oldValue, (List<? extends Comparable<?>>) newValue);
            } else if (pName.equals("queryIsRunning")) {
                for (ViewDataConsumer consumer : consumers) {
                    consumer.setQueryIsRunning((Boolean) newValue);
                }
            } else if (pName.equals("sort")) {
                sortDirectiveChanged((DFResultSet.VertexState) source,
                        (SortDirective) oldValue, (SortDirective) newValue);
            }
        }
    }

    @VisibleForTesting
    public synchronized void waitForCurrentTasksToFinish(long timeout, TimeUnit unit) throws TimeoutException {
        long startTime = System.nanoTime();
        if (regularDataFuture != null) {
            try {
                regularDataFuture.get(timeout, unit);
            } catch (InterruptedException | ExecutionException e) {
                // this is test method, ignoring
            }
        }
        long elapsedTime = System.nanoTime() - startTime;
        long remainingNanos = TimeUnit.NANOSECONDS.convert(timeout, unit) - elapsedTime;
        if (biggerDataFuture != null) {
            try {
                biggerDataFuture.get(remainingNanos, TimeUnit.NANOSECONDS);
            } catch (InterruptedException | ExecutionException e) {
                // this is test method, ignoring
            }
        }
    }

    /**
     * Each thread gets the pattern with %s filled in by the builder's running thread index.
     */
    private static ThreadFactory namingThreadFactory(String namePattern) {
        return new ThreadFactoryBuilder().setNameFormat(namePattern).build();
    }

    /**
     * A consumer is suspended exactly while it is a key in the map. Its value holds one Changes
     * record per vertex, gathering the events that were withheld.
     */
    private static final class SuspendedConsumers {

        /**
         * Also locked explicitly in the event methods so that each get-update-put is atomic.
         */
        private final Map<ViewDataConsumer, Map<DFDataTree.Vertex, Changes>> consumers = Collections.synchronizedMap(new HashMap<ViewDataConsumer, Map<DFDataTree.Vertex, Changes>>());

        private void remove(ViewDataConsumer consumer) {
            consumers.remove(consumer);
        }

        private void suspend(ViewDataConsumer consumer) {
            consumers.put(consumer, new HashMap<DFDataTree.Vertex, Changes>());
        }

        /**
         * @param consumer (which shouldn't receive any desired events)
         * @return true if data reload <bold>might</bold> be needed
         */
        private boolean resume(ViewDataConsumer consumer) {
            // Removing the entry both ends the suspension and returns the record; null means the
            // consumer was not suspended, so nothing is replayed.
            Map<DFDataTree.Vertex, Changes> allChanges = consumers.remove(consumer);
            if (allChanges == null) {
                return false;
            }
            boolean reloadData = false;
            for (Changes changes : allChanges.values()) {
                // When ids changed on a vertex, only that change is replayed for it; the selection
                // and sort changes recorded for the same vertex are not.
                if (changes.idsChanged) {
                    consumer.idsChanged(changes.vs, changes.oldIDs, changes.newIDs);
                    reloadData = true;
                } else {
                    if (changes.selectionChanged) {
                        // As in the live path, a selection change counts only if the consumer says
                        // it needs new data.
                        if (consumer.selectionChanged(changes.vs, changes.from, changes.to)) {
                            reloadData = true;
                        }
                    }
                    // A replayed sort change sets reloadData, as a live sort change always marks
                    // the consumer dirty.
                    if (changes.sortDirectiveChanged) {
                        consumer.sortDirectiveChanged(changes.vs, changes.oldSort, changes.newSort);
                        reloadData = true;
                    }
                }
            }
            return reloadData;
        }

        /**
         * @return true if given consumer is suspended
         */
        private boolean idsChanged(ViewDataConsumer consumer,
                DFResultSet.VertexState vs,
                List<? extends Comparable<?>> oldIDs, List<? extends Comparable<?>> newIDs) {
            // Keeps the first non-null old value and the latest new value, so the replay shows the
            // net change: ids A to B and then B to C are replayed as A to C.
            synchronized (consumers) {
                Map<DFDataTree.Vertex, Changes> allChanges = consumers.get(consumer);
                if (allChanges == null) {
                    return false;
                }
                DFDataTree.Vertex v = vs.getVertex();
                Changes changes = allChanges.get(v);
                if (changes == null) {
                    changes = new Changes();
                }
                changes.idsChanged = true;
                changes.vs = vs;
                if (changes.oldIDs == null) {
                    changes.oldIDs = oldIDs;
                }
                changes.newIDs = newIDs;
                allChanges.put(v, changes);
                return true;
            }
        }

        /**
         * @return true if given consumer is suspended
         */
        private boolean selectionChanged(ViewDataConsumer consumer,
                DFResultSet.VertexState vs,
                SelectionDescription from, SelectionDescription to) {
            // Same merging as idsChanged: the earliest from, the latest to.
            synchronized (consumers) {
                Map<DFDataTree.Vertex, Changes> allChanges = consumers.get(consumer);
                if (allChanges == null) {
                    return false;
                }
                DFDataTree.Vertex v = vs.getVertex();
                Changes changes = allChanges.get(v);
                if (changes == null) {
                    changes = new Changes();
                }
                changes.selectionChanged = true;
                changes.vs = vs;
                if (changes.from == null) {
                    changes.from = from;
                }
                changes.to = to;
                allChanges.put(v, changes);
                return true;
            }
        }

        /**
         * @return true if given consumer is suspended
         */
        private boolean sortDirectiveChanged(ViewDataConsumer consumer,
                DFResultSet.VertexState vs,
                SortDirective oldSort, SortDirective newSort) {
            // Same merging as idsChanged: the earliest old sort, the latest new sort.
            synchronized (consumers) {
                Map<DFDataTree.Vertex, Changes> allChanges = consumers.get(consumer);
                if (allChanges == null) {
                    return false;
                }
                DFDataTree.Vertex v = vs.getVertex();
                Changes changes = allChanges.get(v);
                if (changes == null) {
                    changes = new Changes();
                }
                changes.sortDirectiveChanged = true;
                changes.vs = vs;
                if (changes.oldSort == null) {
                    changes.oldSort = oldSort;
                }
                changes.newSort = newSort;
                allChanges.put(v, changes);
                return true;
            }
        }

        /**
         * The flags tell which kinds of event arrived; the paired fields hold the earliest old
         * value and the latest new value of each kind.
         */
        private static final class Changes {

            private volatile boolean idsChanged;
            private volatile boolean selectionChanged;
            private volatile boolean sortDirectiveChanged;
            private DFResultSet.VertexState vs;
            private List<? extends Comparable<?>> oldIDs;
            private List<? extends Comparable<?>> newIDs;
            private SelectionDescription from;
            private SelectionDescription to;
            private SortDirective oldSort;
            private SortDirective newSort;
        }
    }

    /**
     * Depth-first dump with one dash per level, starting at 1: the root prints as "-Entity", its
     * children as "--Child", and so on.
     */
    private void dumpDFVertex(Logger logger, Level logLevel, DFDataTree.Vertex vertex, int treeLevel) {
        logger.log(logLevel, "{0}{1}", new Object[]{Strings.repeat("-", treeLevel), vertex.getEntity().toString()});

        for (DFDataTree.Edge edge : vertex.getEdges()) {
            dumpDFVertex(logger, logLevel, edge.getDestination(), treeLevel + 1);
        }
    }

    /**
     * The same dump for the request tree, so the two logged structures line up for comparison.
     */
    private void dumpDRVertex(Logger logger, Level logLevel, Vertex vertex, int treeLevel) {
        logger.log(logLevel, "{0}{1}", new Object[]{Strings.repeat("-", treeLevel), vertex.getEntity().toString()});

        for (Edge edge : vertex.getEdges()) {
            dumpDRVertex(logger, logLevel, edge.getDestination(), treeLevel + 1);
        }
    }

    /**
     * Collects the vertices of the tracked states, expands them with all transitive vertices, and
     * maps each back to its result-set vertex state. The extra states do not get the listener.
     */
    private List<DFResultSet.VertexState> getVertexStatesIncludingTransitive() {
        List<DFDataTree.Vertex> inVertices = new ArrayList<>();
        for (DFResultSet.VertexState vs : vertexStates) {
            inVertices.add(vs.getVertex());
        }

        Collection<DFDataTree.Vertex> outVertices = DFVertexUtils.getAllTransitiveVertices(inVertices);

        List<DFResultSet.VertexState> result = new ArrayList<>(outVertices.size());

        for (DFDataTree.Vertex v : outVertices) {
            result.add(resultSet.getVertexState(v));
        }

        return result;
    }

    /**
     * States for which isLoadIds already reports true are skipped, so repeated register calls do
     * not post the same reload again.
     */
    private synchronized void loadIdsToVertexStates() {
        for (DFResultSet.VertexState vs : getVertexStatesIncludingTransitive()) {
            if (!resultSet.isLoadIds(vs)) {
                resultSet.setLoadIds(vs);
                loadIdsFor(vs);
            }
        }
    }

    /**
     * Only posts the work and returns; the feedback is finished in finally even when the reload
     * throws.
     */
    private static synchronized void loadIdsFor(final DFResultSet.VertexState vs) {
        REQUEST_PROCESSOR.post(new Runnable() {

            @Override
            public void run() {
                DFEnvironmentRO env = EnvUtils.createDefaultEnvironmentRO(
                        NbBundle.getMessage(ViewDataProvider.class, "VDP.LoadingIds"), false);
                try {
                    vs.reload(env);
                } finally {
                    env.getFeedback().finish();
                }
            }
        });
    }

    /**
     * add returns false for a state that is already tracked, so vertices shared by several
     * consumers get the listener only once.
     */
    private synchronized void addVertexStateListener(ViewDataConsumer consumer) {
        for (DFDataTree.Vertex vertex : consumer.getVertices()) {
            DFResultSet.VertexState vs = resultSet.getVertexState(vertex);
            if (vertexStates.add(vs)) {
                vs.addPropertyChangeListener(listener);
            }
        }
    }

    /**
     * Rebuilds from scratch by detaching everything and reattaching for the current consumers; ids
     * are not loaded here.
     */
    private synchronized void refreshVertexStates() {
        for (DFResultSet.VertexState vs : vertexStates) {
            vs.removePropertyChangeListener(listener);
        }
        vertexStates.clear();

        for (ViewDataConsumer consumer : consumers) {
            addVertexStateListener(consumer);
        }
    }

    /**
     * Returns the {@link DFResultSet} that this provider loads data from.
     */
    public DFResultSet getResultSet() {
        return resultSet;
    }
}
