package metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The metrics of the MQTT network front end: the distribution of the current connection count.
 */
@Singleton
public class NettyMetrics {

    private final Histogram connectionCount;

    @Inject
    public NettyMetrics(final MetricRegistry registry) {
        // histogram() returns the one already registered under this name, so a second instance
        // over the same registry does not throw.
        this.connectionCount = registry.histogram(MetricNames.LONG_COUNTER.getName());
    }

    public Histogram getConnectionCount() {
        return connectionCount;
    }
}
