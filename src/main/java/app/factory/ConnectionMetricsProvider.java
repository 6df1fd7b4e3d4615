/*
 * Creates a ConnectionMetrics gauge from the injected RetainedReader and registers it under the
 * CONNECTION_METRICS name before returning it. get delegates to createConnectionMetrics.
 */
package app.factory;

import com.codahale.metrics.MetricRegistry;

import metrics.MetricNames;

import gauges.ConnectionMetrics;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import retained.RetainedReader;

public class ConnectionMetricsProvider implements Provider<ConnectionMetrics>
{
    /**
     * Holds whichever RetainedReader the injector supplies; ConnectionCounter is one class here
     * that implements that interface.
     */
    private final RetainedReader authenticatorRegistry;
    private final MetricRegistry metricRegistry;

    @Inject
    public ConnectionMetricsProvider(final RetainedReader authenticatorRegistry, final MetricRegistry metricRegistry)
    {
        this.authenticatorRegistry = authenticatorRegistry;
        this.metricRegistry = metricRegistry;
    }

    /**
     * Each call builds and registers a new gauge. It yields a single instance only because
     * ServiceBindingModule binds this provider as an eager singleton.
     */
    @Singleton
    public ConnectionMetrics createConnectionMetrics()
    {
        final ConnectionMetrics metrics = new ConnectionMetrics(authenticatorRegistry);
        metricRegistry.register(MetricNames.CONNECTION_METRICS.getName(), metrics);
        return metrics;
    }

    @Singleton
    @Override
    public ConnectionMetrics get()
    {
        return createConnectionMetrics();
    }
}
