/*
 * Creates a HandlerMetrics gauge over the injected HandlerFactory and registers it under the
 * HANDLER_METRICS name. get delegates to createHandler.
 */
package app.factory;

import com.codahale.metrics.MetricRegistry;

import metrics.MetricNames;

import gauges.HandlerMetrics;

import handler.HandlerFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class HandlerProvider implements Provider<HandlerMetrics>
{
    private final MetricRegistry metricRegistry;
    private final HandlerFactory handlerFactory;

    @Inject
    public HandlerProvider(MetricRegistry metricRegistry, HandlerFactory handlerFactory)
    {
        this.metricRegistry = metricRegistry;
        this.handlerFactory = handlerFactory;
    }

    @Singleton
    public HandlerMetrics createHandler()
    {
        // A second call would register the same name again, which MetricRegistry rejects with
        // IllegalArgumentException.
        final HandlerMetrics metrics = new HandlerMetrics(handlerFactory);
        metricRegistry.register(MetricNames.HANDLER_METRICS.getName(), metrics);
        return metrics;
    }

    @Singleton
    @Override
    public HandlerMetrics get()
    {
        return createHandler();
    }
}
