package events;

import app.brabevex.DroppedMessageType;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import event.EventHub;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;

/**
 * Tells of messages that the node could not hand to a client: each counts as dropped.
 */
@LazySingleton
public class EventSource {

    private static final Logger log = LoggerFactory.getLogger(EventSource.class);

    private final EventHub eventHub;

    @Inject
    public EventSource(final EventHub eventHub) {
        this.eventHub = eventHub;
    }

    public void publishFailed(final String clientId, final String topic, final int qos) {
        log.debug("A message on topic {} with QoS {} for client {} was dropped.", topic, qos, clientId);
        eventHub.clientDropped(clientId, DroppedMessageType.INTERNAL_ERROR);
    }

    /**
     * A QoS 0 message for a client that is not connected is not kept for it.
     */
    public void qos0Dropped(final String clientId, final String topic) {
        log.debug("A QoS 0 message on topic {} for client {}, which is not connected, was dropped.", topic, clientId);
        eventHub.clientDropped(clientId, DroppedMessageType.QOS_0_CHANNEL_NOT_WRITABLE);
    }
}
