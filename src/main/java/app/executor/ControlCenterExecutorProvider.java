/*
 * Builds the general Control Center thread pool from configuration, then wraps it for metrics and
 * for ListenableFuture results. get calls createExecutor, which calls createThreadPool, which
 * reads size and keep-alive through the two getters. Each call builds a fresh pool, so the scope
 * ExecutorModule binds it in decides how many exist.
 */
package app.executor;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;

import annotation.NotNull;
import config.ConfigReader;
import util.StringHelper;
import config.ClusterConfiguration;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a general thread pool for the Control Center.
 *
 */
public class ControlCenterExecutorProvider implements Provider<ListeningExecutorService> {

    private static final Logger logger = LoggerFactory.getLogger(ControlCenterExecutorProvider.class);

    private final MetricRegistry metricRegistry;

    private final ConfigReader config;

    private final ClusterConfiguration instanceProvider;

    @Inject
    public ControlCenterExecutorProvider(final MetricRegistry metricRegistry, final ConfigReader config,
            final ClusterConfiguration instanceProvider) {
        this.metricRegistry = metricRegistry;
        this.config = config;
        this.instanceProvider = instanceProvider;
    }

    @BackgroundExecutorQualifier
    public ListeningExecutorService createExecutor() {
        final ThreadPoolExecutor executor = createThreadPool();
        // Lets even core threads exit after the keep-alive period; ThreadPoolExecutor throws
        // IllegalArgumentException here if that period is zero.
        executor.allowCoreThreadTimeOut(true);
        // Metrics are registered under names prefixed control-center.executor, and the listening
        // decorator makes submit return a ListenableFuture.
        return MoreExecutors.listeningDecorator(new InstrumentedExecutorService(executor, metricRegistry,
                "control-center.executor"));
    }

    @NotNull
    private ThreadPoolExecutor createThreadPool() {
        // The node id is appended after a comma, so node id n1 gives the pattern
        // control-center-executor-%d,n1.
        final ThreadFactory factory = StringHelper.threadFactory("control-center-executor-%d," + instanceProvider
                .getNodeId());
        final int poolSize = getPoolSize();
        logger.trace("Set HiveMQ Control Center executor thread pool size to {} ", poolSize);

        // Core equals maximum and the queue is unbounded, so surplus tasks queue rather than add
        // threads or be rejected; a size of zero or less throws.
        return new ThreadPoolExecutor(poolSize, poolSize, getKeepAliveSeconds(), TimeUnit.SECONDS, Queues.newLinkedBlockingQueue(), factory);
    }

    private int getKeepAliveSeconds() {
        return config.getInt("control-center.thread-pool.keep.alive.seconds");
    }

    private int getPoolSize() {
        return config.getInt("control-center.thread-pool.size.maximum");
    }

    @Override
    @BackgroundExecutorQualifier
    public ListeningExecutorService get() {
        return createExecutor();
    }
}
