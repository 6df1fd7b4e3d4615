/*
 * Supplies one shared scheduled thread pool. The first createExecutor call builds it and caches it
 * in the executor field, and later calls, including every get, return that same instance. The pool
 * is sized from the same key as the other Control Center pools, instrumented for metrics and
 * decorated so scheduling returns ListenableScheduledFuture.
 */
package app.executor;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import config.ConfigReader;
import util.StringHelper;
import config.ClusterConfiguration;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Provider;

@LazySingleton
public class ScheduledExecutorProvider implements Provider<ListeningScheduledExecutorService> {

    private final MetricRegistry metricRegistry;

    /**
     * Null until the first createExecutor call and never replaced afterwards, so configuration
     * changed later has no effect.
     */
    private ListeningScheduledExecutorService executor;

    private final ConfigReader config;

    private final ClusterConfiguration instanceProvider;

    @Inject
    public ScheduledExecutorProvider(final MetricRegistry metricRegistry, final ConfigReader config,
                                     final ClusterConfiguration instanceProvider) {
        this.metricRegistry = metricRegistry;
        this.config = config;
        this.instanceProvider = instanceProvider;
    }

    @BackgroundExecutorQualifier
    public ListeningScheduledExecutorService createExecutor() {

        if (executor == null) {
            final ThreadFactory factory = StringHelper.threadFactory("control-center-scheduled-executor-%d," + instanceProvider
                    .getNodeId());
            final int poolSize = config.getInt("control-center.thread-pool.size.maximum");
            // No keep-alive is set here, unlike the other pools; a negative size makes
            // newScheduledThreadPool throw IllegalArgumentException.
            executor = MoreExecutors.listeningDecorator(new InstrumentedScheduledExecutorService(Executors.newScheduledThreadPool(poolSize, factory), metricRegistry,
                    "control-center.scheduled-executor"));
        }
        return executor;
    }

    @Override
    @BackgroundExecutorQualifier
    public ListeningScheduledExecutorService get() {
        return createExecutor();
    }
}
