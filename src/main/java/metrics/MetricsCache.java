package metrics;

import com.codahale.metrics.MetricRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A cache of the values of a registry's gauges: they are read again at most once per timeout.
 */
public class MetricsCache {

    private final long timeoutNanos;

    private MetricRegistry registry;
    private Map<String, Object> values;
    private long readAt;

    public MetricsCache(final int timeoutSeconds) {
        this.timeoutNanos = TimeUnit.SECONDS.toNanos(timeoutSeconds);
    }

    public synchronized void registerMetrics(final MetricRegistry registry) {
        this.registry = registry;
        this.values = null;
    }

    /**
     * @return the value of the gauge of that name, at most the timeout old; null if there is no
     *         such gauge or no registry yet.
     */
    public synchronized Object getValue(final String name) {
        if (registry == null) {
            return null;
        }
        final long now = System.nanoTime();
        if (values == null || now - readAt >= timeoutNanos) {
            final Map<String, Object> read = new HashMap<>();
            registry.getGauges().forEach((gaugeName, gauge) -> read.put(gaugeName, gauge.getValue()));
            values = read;
            readAt = now;
        }
        return values.get(name);
    }
}
