// Stand-in for the commons library's lock: written from this module's callers.
package com.im.commons.progress;

public interface DFLock {

    void release();
}
