/*
 * Keeps one thread pool per schema. The pool is built on the first forSchema call for that schema
 * and is shared by all data request tasks of that schema. Its size comes from two schema
 * properties read through the schema configuration capability: the connection pool limit, and a
 * factor in (0, 1] applied to that limit. When a property is absent or rejected, 10 and 0.75 are
 * used instead. Schemas are held as weak keys, so an entry can be dropped once its schema is no
 * longer referenced; the removal listener then shuts that pool down, and tasks already submitted
 * still run.
 */
package com.im.df.api.friend.data.request;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.im.commons.base.ExecutorServiceBuilder;
import com.im.commons.base.ThreadContext;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.friend.capabilities.DFSchemaConfiguration;
import com.im.df.api.util.DIFUtilities;

import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-schema executors for data request tasks.
 *
 */
final class DataRequestExecutors {

    private static final Logger LOGGER = Logger.getLogger(DataRequestExecutors.class.getName());
    private static final int DEFAULT_NUMBER_OF_CONNECTIONS = 10;
    private static final double MAX_CONNECTIONS_FACTOR = 0.75;
    /**
     * Weak keys make the cache compare schemas by identity rather than by equals, so two equal but
     * distinct schema objects get separate pools.
     */
    private static final LoadingCache<DFSchema, ExecutorService> EXECUTORS = CacheBuilder.newBuilder().weakKeys().removalListener(new RemovalListener<DFSchema, ExecutorService>() {
        @Override
        public void onRemoval(RemovalNotification<DFSchema, ExecutorService> notification) {
            ExecutorService executor = notification.getValue();
            if (executor != null) {
                executor.shutdown();
            }
        }
    }).build(new CacheLoader<DFSchema, ExecutorService>() {
        @Override
        public ExecutorService load(final DFSchema schema) {
            final DFSchemaConfiguration schemaConfiguration = DIFUtilities.findCapability(schema, DFSchemaConfiguration.class);
            // the maximum number of available connections
            int nOfConnections = getMaximumNumberOfConnections(schemaConfiguration).or(DEFAULT_NUMBER_OF_CONNECTIONS);
            // the multiplication factor of data request tasks to a single connection
            double factor = getDataRequestMultiplicationFactor(schemaConfiguration).or(MAX_CONNECTIONS_FACTOR);
            // Truncation toward zero: 10 connections times 0.75 gives 7 threads; at least one
            // thread is kept, so 1 connection times 0.75 gives 1 thread.
            final int nOfDRTasks = Math.max(1, (int) (nOfConnections * factor));
            // Core and maximum thread counts are both nOfDRTasks and the queue capacity is
            // Integer.MAX_VALUE, so the thread count is fixed and pending tasks queue; the thread
            // names carry the schema id.
            final ExecutorService executorService = new ExecutorServiceBuilder().setThreads(nOfDRTasks)
                    .setCoreThreads(nOfDRTasks)
                    .setQueueCapacity(Integer.MAX_VALUE)
                    .setNameFormat("DRExecutor-" + schema.getId() + "-%s").build();
            return ThreadContext.contextAware(executorService);
        }
    });

    private DataRequestExecutors() {
    }

    /**
     * Synchronized on the class, so concurrent callers wait for one another while a new schema's
     * pool is built; getUnchecked rethrows a loader failure as an unchecked exception.
     */
    static synchronized ExecutorService forSchema(final DFSchema schema) {
        return EXECUTORS.getUnchecked(schema);
    }

    private static Optional<Integer> getMaximumNumberOfConnections(final DFSchemaConfiguration schemaConfig) {
        final String maxConnectionsProperty = "custom.connection.pool.maxActive";
        // A schema without the configuration capability is treated the same as one where the
        // property is unset.
        final Optional<String> maxActiveProp = schemaConfig == null ? Optional.<String>absent() : schemaConfig.getIjsProperty(maxConnectionsProperty);
        if (!maxActiveProp.isPresent()) {
            LOGGER.fine("No maxActive set");
            return Optional.absent();
        }
        try {
            // Any integer is accepted, including zero or negative values, which give the one
            // thread that the thread count keeps at least.
            return Optional.of(Integer.parseInt(maxActiveProp.get()));
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.SEVERE, "Misconfigured '" + maxConnectionsProperty + "' property", nfe);
            return Optional.absent();
        }
    }

    private static Optional<Double> getDataRequestMultiplicationFactor(final DFSchemaConfiguration schemaConfig) {
        final String factorProperty = "custom.connection.data.request.factor";
        final Optional<String> dataRequestFactor = schemaConfig == null ? Optional.<String>absent() : schemaConfig.getIjsProperty(factorProperty);
        if (!dataRequestFactor.isPresent()) {
            LOGGER.fine("No data request factor set");
            return Optional.absent();
        }
        try {
            final double factor = Double.parseDouble(dataRequestFactor.get());
            // The accepted range is (0, 1]. For example, 0.5 with 20 connections gives 10 threads,
            // while 1.5 or 0 is logged and replaced by the 0.75 default, which gives 15 threads.
            if (factor <= 0 || factor > 1) {
                LOGGER.log(Level.WARNING, "{0} value {1} out of range (0, 1>.", new Object[]{factorProperty, factor});
                return Optional.absent();
            }
            return Optional.of(factor);
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.SEVERE, "Misconfigured '" + factorProperty + "' property", nfe);
            return Optional.absent();
        }
    }
}
