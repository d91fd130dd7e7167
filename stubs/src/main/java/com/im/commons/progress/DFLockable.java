// Stand-in for the commons library's lockable context: written from this module's callers.
package com.im.commons.progress;

public interface DFLockable {

    DFLock obtainLock(String key) throws AlreadyLockedException;

    boolean isLockedForever();
}
