/*
 * Turns the non-blocking obtainLock into a blocking call by retrying.
 */
package com.im.df.api.friend.locks;

import com.im.commons.progress.AlreadyLockedException;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;

public final class DFLockables {

    private DFLockables() {
        // hide constructor
    }

    /**
     * Retries every 100 ms until the lock is obtained. It rethrows AlreadyLockedException only
     * when the context reports that it is locked forever. An interrupt during the sleep ends the
     * wait with InterruptedException.
     */
    public static DFLock obtainLockBlocking(DFLockable context, String key) throws InterruptedException {
        DFLock res;
        while (true) {
            try {
                res = context.obtainLock(key);
                break;
            } catch (AlreadyLockedException ex) {
                if (context.isLockedForever()) {
                    throw ex;
                } else {
                    // wait 100 ms and try again
                    Thread.sleep(100);
                }
            }
        }
        return res;
    }

}
