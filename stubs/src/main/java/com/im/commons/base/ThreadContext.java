// Stand-in for the commons library's thread context: written from this module's callers.
// Nothing sets a thread context in this stand-in, so there is nothing to carry into pooled
// tasks and contextAware returns the executor as it is.
package com.im.commons.base;

import java.util.concurrent.ExecutorService;

public final class ThreadContext {

    private ThreadContext() {
    }

    public static ExecutorService contextAware(ExecutorService executor) {
        return executor;
    }
}
