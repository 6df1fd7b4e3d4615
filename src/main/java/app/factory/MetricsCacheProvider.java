/*
 * Builds a MetricsCache whose timeout comes from the system configuration and registers its
 * metrics with the MetricRegistry before returning it. get delegates to createCache.
 */
package app.factory;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import metrics.MetricsCache;

import javax.inject.Inject;

import config.ConfigReader;

public class MetricsCacheProvider implements Provider<MetricsCache>
{
    private final MetricRegistry metricRegistry;
    private final ConfigReader systemConfig;

    @Inject
    MetricsCacheProvider(final MetricRegistry metricRegistry, final ConfigReader systemConfig)
    {
        this.metricRegistry = metricRegistry;
        this.systemConfig = systemConfig;
    }

    @Singleton
    public MetricsCache createCache()
    {
        // The setting is read once, when the cache is created, so changing it later does not
        // affect this cache.
        int timeout = systemConfig.getInt("system.metrics.cache.timeout");
        MetricsCache metricsCache = new MetricsCache(timeout);
        metricsCache.registerMetrics(metricRegistry);
        return metricsCache;
    }

    @Singleton
    @Override
    public MetricsCache get()
    {
        return createCache();
    }
}
