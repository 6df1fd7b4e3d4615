package metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableMap;

/**
 * The statistics of a Guava cache as gauges: its size, hits, misses and evictions.
 */
public final class CacheMetricSet {

    private CacheMetricSet() {
    }

    /**
     * @param name the first part of each gauge's name.
     */
    public static MetricSet create(final Cache<?, ?> cache, final String name) {
        final ImmutableMap<String, Metric> metrics = ImmutableMap.of(
                name + ".size", (Gauge<Long>) cache::size,
                name + ".hit-count", (Gauge<Long>) () -> cache.stats().hitCount(),
                name + ".miss-count", (Gauge<Long>) () -> cache.stats().missCount(),
                name + ".eviction-count", (Gauge<Long>) () -> cache.stats().evictionCount());
        return () -> metrics;
    }
}
