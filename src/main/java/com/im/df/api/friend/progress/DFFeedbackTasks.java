/*
 * Lazy singleton that records Future tasks for each feedback object, so a caller can block until
 * they finish. registerTask adds a task to the set for that feedback. waitUntilFinished takes a
 * snapshot of the unfinished tasks and calls get on each one. Every access to the map locks it and
 * prunes finished futures. Feedback keys are held weakly and so are the tasks in each set, so
 * entries disappear once nothing else references them.
 */
package com.im.df.api.friend.progress;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapMaker;
import com.im.commons.progress.DFFeedback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.WeakSet;

/**
 * Keeps track of background tasks registered for feedback objects.
 */
public final class DFFeedbackTasks {

    private static final Logger LOG = Logger.getLogger(DFFeedbackTasks.class.getName());

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public synchronized static DFFeedbackTasks getInstance() {
        if (instance == null) {
            instance = new DFFeedbackTasks();
        }
        return instance;
    }

    private DFFeedbackTasks() {
    }

    /**
     * Returns a copy, so callers wait on the tasks outside the lock and registerTask is not
     * blocked meanwhile.
     */
    private ImmutableSet<Future<?>> getTasksFor(DFFeedback feedback) {
        synchronized (tasks) {
            Set<Future<?>> current = tasks.get(feedback);
            if (current != null) {
                Iterables.removeIf(current, DONE);
                return ImmutableSet.copyOf(current);
            } else {
                return ImmutableSet.of();
            }
        }
    }

    public void waitUntilFinished(DFFeedback feedback) {
        ImmutableSet<Future<?>> tasks = getInstance().getTasksFor(feedback);
        LOG.log(Level.FINEST, "Background tasks for feedback: {0}", tasks.size());

        for (Future<?> t : tasks) {
            try {
                // Waits without a timeout. An interrupt or a task failure is logged at WARNING and
                // the loop goes on to the next task.
                t.get();
            } catch (InterruptedException | ExecutionException ie) {
                LOG.log(Level.WARNING, null, ie);
            }
        }
    }

    public void registerTask(DFFeedback feedback, Future<?> task) {
        synchronized (tasks) {
            Set<Future<?>> current = tasks.get(feedback);
            if (current == null) {
                // Tasks are kept only while they are still referenced elsewhere.
                current = new WeakSet<>();
                tasks.put(feedback, current);
            } else {
                Iterables.removeIf(current, DONE);
            }
            current.add(task);
        }
    }

    private static DFFeedbackTasks instance = null;

    /**
     * Passed to Iterables.removeIf to drop finished futures, so a set does not keep growing with
     * completed tasks.
     */
    private final static Predicate<Future<?>> DONE = new Predicate<Future<?>>() {
        @Override
        public boolean apply(Future<?> t) {
            return t.isDone();
        }
    };
    /**
     * Weak keys: an entry disappears once its feedback is unreachable.
     */
    private final Map<DFFeedback, Set<Future<?>>> tasks = new MapMaker().weakKeys().makeMap();

}
