/*
 * Builds the Control Center frontend thread pool. It mirrors the general pool in
 * ControlCenterExecutorProvider and reads the same two config keys, so both pools share size and
 * keep-alive. get calls createExecutor, which calls createThreadPool, and every call yields a new
 * pool, so the binding's scope decides how many exist.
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
 * Provides the thread pool for the Control Center frontend.
 *
 */
public class FrontendExecutorProvider implements Provider<ListeningExecutorService> {

    private static final Logger logger = LoggerFactory.getLogger(FrontendExecutorProvider.class);

    private final MetricRegistry metricRegistry;

    private final ConfigReader config;

    private final ClusterConfiguration instanceProvider;

    @Inject
    public FrontendExecutorProvider(final MetricRegistry metricRegistry, final ConfigReader config,
            final ClusterConfiguration instanceProvider) {
        this.metricRegistry = metricRegistry;
        this.config = config;
        this.instanceProvider = instanceProvider;
    }

    @BackgroundExecutor
    public ListeningExecutorService createExecutor() {
        final ThreadPoolExecutor executor = createThreadPool();
        // Core threads may also time out; a keep-alive of zero makes ThreadPoolExecutor throw
        // IllegalArgumentException at this call.
        executor.allowCoreThreadTimeOut(true);
        // Metrics go under names prefixed control-center.frontend-executor, which keeps them apart
        // from the general pool's.
        return MoreExecutors.listeningDecorator(new InstrumentedExecutorService(executor, metricRegistry,
                "control-center.frontend-executor"));
    }

    @NotNull
    private ThreadPoolExecutor createThreadPool() {
        // With node id n1, the pattern passed on is control-center-frontend-executor-%d,n1.
        final ThreadFactory factory = StringHelper.threadFactory("control-center-frontend-executor-%d," + instanceProvider
                .getNodeId());
        final int poolSize = getPoolSize();
        logger.trace("Set HiveMQ Control Center frontend executor thread pool size to {} ", poolSize);

        // Fixed size with an unbounded queue: once all threads are busy, tasks wait; a configured
        // size below one throws IllegalArgumentException.
        return new ThreadPoolExecutor(poolSize, poolSize, getKeepAliveSeconds(), TimeUnit.SECONDS, Queues.newLinkedBlockingQueue(), factory);
    }

    private int getKeepAliveSeconds() {
        return config.getInt("control-center.thread-pool.keep.alive.seconds");
    }

    private int getPoolSize() {
        return config.getInt("control-center.thread-pool.size.maximum");
    }

    @Override
    @BackgroundExecutor
    public ListeningExecutorService get() {
        return createExecutor();
    }
}
