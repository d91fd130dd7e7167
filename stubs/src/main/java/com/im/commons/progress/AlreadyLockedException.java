// Stand-in for the commons library's lock-taken exception: written from this module's callers.
package com.im.commons.progress;

public class AlreadyLockedException extends RuntimeException {

    public AlreadyLockedException(String message) {
        super(message);
    }
}
