/*
 * Checks that DFFeedbackTasks.waitUntilFinished blocks until every task registered for a feedback
 * has ended, and that it logs failed tasks as warnings. It also checks that a collection of
 * garbage does not drop the tasks of a feedback that is still referenced. The task helper finishes
 * only after the test thread is seen in WAITING, so if waitUntilFinished returned early, the
 * isDone checks would fail. Log records are caught by a handler on the class's logger, which is
 * removed again in finally.
 */
package com.im.df.api.friend.progress;

import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.progress.DFFeedback;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class DFFeedbackTasksTest {

    /** A task that ends (or fails) only once the given thread is waiting, so a caller must wait for it. */
    private static FutureTask<String> task(Thread waiter, CountDownLatch go, RuntimeException failure) {
        // The latch holds both tasks back until both are registered.
        FutureTask<String> t = new FutureTask<>(() -> {
            go.await(10, TimeUnit.SECONDS);
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Bounded at 10 seconds, after which the task goes on even if the waiter never
            // blocked.
            while (waiter.getState() != Thread.State.WAITING && System.nanoTime() < end) {
                Thread.onSpinWait();
            }
            if (failure != null) {
                throw failure;
            }
            return "done";
        });
        // Each task runs on its own new thread.
        new Thread(t).start();
        return t;
    }

    @Test
    void waitsForRegisteredTasksAndLogsFailures() {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                records.add(r);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger(DFFeedbackTasks.class.getName());
        log.addHandler(handler);
        // Keeps the expected warning out of the parent handlers' output while the handler records
        // it.
        log.setUseParentHandlers(false);
        try {
            // The lambda serves only as the key under which tasks are registered.
            DFFeedback feedback = () -> {
            };
            DFFeedbackTasks tasks = DFFeedbackTasks.getInstance();
            RuntimeException failure = new IllegalStateException("task failed");
            CountDownLatch go = new CountDownLatch(1);
            FutureTask<String> ok = task(Thread.currentThread(), go, null);
            FutureTask<String> failing = task(Thread.currentThread(), go, failure);
            tasks.registerTask(feedback, ok);
            tasks.registerTask(feedback, failing);
            go.countDown();
            tasks.waitUntilFinished(feedback);
            assertTrue(ok.isDone());
            assertTrue(failing.isDone());
            // The failure is logged at WARNING as an ExecutionException whose cause is the exact
            // exception the task threw.
            assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.WARNING
                    && r.getThrown() instanceof ExecutionException && r.getThrown().getCause() == failure));
            // A feedback with no registered tasks returns without waiting.
            tasks.waitUntilFinished(() -> {
            });

            // A garbage collection must not drop the task set of a feedback that is still alive.
            CountDownLatch afterGc = new CountDownLatch(1);
            FutureTask<String> running = task(Thread.currentThread(), afterGc, null);
            tasks.registerTask(feedback, running);
            // The task is registered and feedback is still referenced here, so its task set must
            // survive the collection.
            System.gc();
            afterGc.countDown();
            tasks.waitUntilFinished(feedback);
            assertTrue(running.isDone());
        } finally {
            log.removeHandler(handler);
            log.setUseParentHandlers(true);
        }
    }
}
