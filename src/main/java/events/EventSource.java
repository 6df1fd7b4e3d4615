package events;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import metrics.MetricNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;

/**
 * Tells of messages that the node could not hand to a client: each counts as dropped.
 */
@LazySingleton
public class EventSource {

    private static final Logger log = LoggerFactory.getLogger(EventSource.class);

    private final MetricRegistry metricRegistry;

    @Inject
    public EventSource(final MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    public void publishFailed(final String clientId, final String topic, final int qos) {
        log.debug("A message on topic {} with QoS {} for client {} was dropped.", topic, qos, clientId);
        metricRegistry.counter(MetricNames.DROPPED_INTERNAL_ERROR.getName()).inc();
    }
}
