/*
 * Supplies, under the ViewChangeExecutor qualifier, an executor with a single worker thread named
 * after this node's id. Submitted tasks therefore run one at a time, in the order they were
 * submitted. Its activity is reported to the metric registry, and submissions return listenable
 * futures.
 */
package app.core;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import util.StringHelper;

import qualifier.ViewChangeExecutor;

import config.ClusterConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class ViewChangeExecutorProvider implements Provider<ListeningExecutorService>{

    private final MetricRegistry metricRegistry;

    private ListeningExecutorService executorService;

    private final ClusterConfiguration clusterConfiguration;

    @Inject
    public ViewChangeExecutorProvider(final MetricRegistry metricRegistry, final ClusterConfiguration clusterConfiguration) {
        this.metricRegistry = metricRegistry;
        this.clusterConfiguration = clusterConfiguration;
    }

    @Override
    @ViewChangeExecutor
    public ListeningExecutorService get() {
        // The executor is created lazily on the first get call. It is then cached in the field and
        // returned by every later call that finds it non-null.
        if (executorService == null){
            final ExecutorService original = Executors.newSingleThreadExecutor(StringHelper.threadFactory("view-change-executor," + clusterConfiguration.getNodeId()));
            // The metric name is fixed for all nodes, while the thread name above carries the node
            // id.
            final ExecutorService instrumented = new InstrumentedExecutorService(original, metricRegistry, "com.hivemq.view-change-executor");
            executorService = MoreExecutors.listeningDecorator(instrumented);
        }
        return executorService;
    }
}
