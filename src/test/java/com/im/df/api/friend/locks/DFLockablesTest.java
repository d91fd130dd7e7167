/*
 * Checks DFLockables.obtainLockBlocking on a key that another holder already has. On a normal
 * lockable it keeps retrying until the key is released and then holds the lock. On a lockable that
 * is locked forever it throws AlreadyLockedException at once instead of waiting.
 */
package com.im.df.api.friend.locks;

import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFSchema;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class DFLockablesTest {

    @Test
    void waitsWhileHeldAndTakesLockOnceReleased() throws Exception {
        DFSchema schema = new DFSchema("s", "S");
        AtomicInteger attempts = new AtomicInteger();
        // Wraps the schema so that each obtainLock attempt is counted; the count shows the
        // blocking call retries.
        DFLockable counting = new DFLockable() {
            @Override
            public DFLock obtainLock(String key) {
                attempts.incrementAndGet();
                return schema.obtainLock(key);
            }

            @Override
            public boolean isLockedForever() {
                return schema.isLockedForever();
            }
        };
        // Held first, so the waiter must retry.
        DFLock held = schema.obtainLock("k");
        CompletableFuture<DFLock> waiter = CompletableFuture.supplyAsync(() -> {
            try {
                return DFLockables.obtainLockBlocking(counting, "k");
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Waits up to 10 seconds for at least three attempts while the waiter is still blocked.
        while (attempts.get() < 3 && System.nanoTime() < end) {
            Thread.onSpinWait();
        }
        assertTrue(attempts.get() >= 3);
        assertFalse(waiter.isDone());
        held.release();
        DFLock got = waiter.get(10, TimeUnit.SECONDS);
        // The waiter now holds the key, so a direct attempt fails; after its release the key can
        // be taken and released again.
        assertThrows(AlreadyLockedException.class, () -> schema.obtainLock("k"));
        got.release();
        schema.obtainLock("k").release();
    }

    @Test
    void lockedForeverRethrowsAtOnce() throws Exception {
        DFSchema schema = new DFSchema("s", "S");
        schema.setLockedForever(true);
        // Locked forever does not stop a free key from being obtained.
        DFLockables.obtainLockBlocking(schema, "free");
        schema.obtainLock("k");
        // For a held key the blocking call fails within 5 seconds rather than waiting for a
        // release that never comes.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(AlreadyLockedException.class, () -> DFLockables.obtainLockBlocking(schema, "k")));
    }
}
