/*
 * Supplies a NettyMetrics built over the MetricRegistry. Unlike the other providers here, it
 * registers nothing itself and hands the registry to the constructor. Each call to get creates a
 * new instance.
 */
package app.factory;

import com.codahale.metrics.MetricRegistry;

import metrics.NettyMetrics;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class MetricsProvider implements Provider<NettyMetrics>
{

    private final MetricRegistry metricRegistry;

    @Inject
    public MetricsProvider(final MetricRegistry metricRegistry)
    {
        this.metricRegistry = metricRegistry;
    }

    @Singleton
    public NettyMetrics createMetrics()
    {
        return new NettyMetrics(metricRegistry);
    }

    @Singleton
    @Override
    public NettyMetrics get()
    {
        return createMetrics();
    }
}
