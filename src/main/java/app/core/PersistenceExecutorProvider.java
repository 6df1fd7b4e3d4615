/*
 * Supplies, under the PersistenceExecutor qualifier, a scheduled executor with a single worker
 * thread whose name includes this node's id. Its tasks are timed in the metric registry, and it is
 * wrapped so that submissions return listenable futures. The executor is built on the first get
 * call and kept in a field for later calls.
 */
package app.core;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import util.StringHelper;

import qualifier.PersistenceExecutor;

import config.ClusterConfiguration;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class PersistenceExecutorProvider implements Provider<ListeningScheduledExecutorService> {

    private final MetricRegistry metricRegistry;

    private ListeningScheduledExecutorService executorService;

    private final ClusterConfiguration clusterConfiguration;

    @Inject
    public PersistenceExecutorProvider(final MetricRegistry metricRegistry, final ClusterConfiguration clusterConfiguration) {
        this.metricRegistry = metricRegistry;
        this.clusterConfiguration = clusterConfiguration;
    }

    @Override
    @LazySingleton
    @PersistenceExecutor
    public ListeningScheduledExecutorService get() {
        // A null field means nothing has been built yet. Later calls skip this block and return
        // the cached instance.
        if (executorService == null){
            final ScheduledExecutorService original = Executors.newSingleThreadScheduledExecutor(StringHelper.threadFactory("scheduled-persistence-executor," + clusterConfiguration.getNodeId()));
            // The metrics layer wraps the raw executor, and the listening decorator wraps the
            // metrics layer, so work submitted through the returned service is measured.
            final ScheduledExecutorService instrumented = new InstrumentedScheduledExecutorService(original, metricRegistry, "com.hivemq.persistence-scheduled-executor");
            executorService = MoreExecutors.listeningDecorator(instrumented);
        }
        return executorService;
    }

}
