package metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

/**
 * The metrics of the MQTT network front end: the number of current connections, the counter that
 * the dashboard reads.
 */
public class NettyMetrics {

    private final ConnectionCount connectionCount;

    public NettyMetrics(final MetricRegistry registry) {
        // counter() returns the one already registered under this name, so a second instance
        // over the same registry does not throw.
        this.connectionCount = (ConnectionCount) registry.counter(MetricNames.LONG_COUNTER.getName(), ConnectionCount::new);
    }

    public ConnectionCount getConnectionCount() {
        return connectionCount;
    }

    /**
     * A counter that is set to the count of connections.
     */
    public static class ConnectionCount extends Counter {

        public void update(final long count) {
            inc(count - getCount());
        }
    }
}
