package gauges;

import com.codahale.metrics.Gauge;

import retained.RetainedReader;

/**
 * Gauge of the MQTT connections currently open on this node.
 */
public class ConnectionMetrics implements Gauge<Long> {

    private final RetainedReader connectionCount;

    public ConnectionMetrics(final RetainedReader connectionCount) {
        this.connectionCount = connectionCount;
    }

    @Override
    public Long getValue() {
        return connectionCount.getCount();
    }
}
