package metrics;

import javax.inject.Inject;

/**
 * The collector of the node's metrics, created eagerly at startup.
 */
public class MetricsCollector {

    @Inject
    public MetricsCollector() {
    }
}
