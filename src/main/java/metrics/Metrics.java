package metrics;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * The node's metric registry, with the meters that the cluster's publish path marks.
 */
@LazySingleton
public class Metrics {

    private final MetricRegistry registry;

    @Inject
    public Metrics(final MetricRegistry registry) {
        this.registry = registry;
    }

    /**
     * @return the meter of publishes that another node sent again and that were answered from the
     *         cache instead of being delivered twice.
     */
    public Meter deduplicationMeter() {
        return registry.meter("cluster.publish.deduplicated");
    }

    public MetricRegistry registry() {
        return registry;
    }
}
