// Stand-in for the commons library's executor builder: written from this module's callers.
package com.im.commons.base;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorServiceBuilder {

    private int threads;
    private int coreThreads;
    private int queueCapacity;
    private String nameFormat;

    public ExecutorServiceBuilder setThreads(int threads) {
        this.threads = threads;
        return this;
    }

    public ExecutorServiceBuilder setCoreThreads(int coreThreads) {
        this.coreThreads = coreThreads;
        return this;
    }

    public ExecutorServiceBuilder setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
        return this;
    }

    public ExecutorServiceBuilder setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
        return this;
    }

    public ThreadPoolExecutor build() {
        return new ThreadPoolExecutor(coreThreads, threads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueCapacity),
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat(nameFormat).build());
    }
}
