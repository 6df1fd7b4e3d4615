package metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import javax.inject.Inject;
import java.lang.management.ManagementFactory;

/**
 * The collector of the node's metrics, created eagerly at startup: it registers the gauge of the
 * node's CPU use, which the dashboard reads.
 */
public class MetricsCollector {

    @Inject
    public MetricsCollector(final MetricRegistry registry) {
        final com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The load is a fraction of all cores, below 0 while the system cannot tell it.
        registry.gauge(CpuTotalMetric.NAME, () -> (Gauge<Long>) () -> {
            final double load = os.getCpuLoad();
            return load < 0 ? -1L : Math.round(load * 100);
        });
    }
}
