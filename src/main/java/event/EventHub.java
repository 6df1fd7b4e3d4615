package event;

import app.brabevex.DroppedMessageType;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import metrics.MetricNames;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.inject.Inject;

/**
 * Keeps the listeners of the messages the node drops, per client and per shared subscription
 * group; the publish and queue code, where messages are dropped, tells them, and each drop counts
 * in the registry's counter of its reason.
 */
@LazySingleton
public class EventHub {

    private final List<BiConsumer<String, DroppedMessageType>> clientDropListeners = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<String, DroppedMessageType>> groupDropListeners = new CopyOnWriteArrayList<>();
    private final MetricRegistry metricRegistry;

    @Inject
    public EventHub(final MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /**
     * @param listener gets the client id and the reason of each message dropped for a client.
     */
    public void addClientDropListener(final BiConsumer<String, DroppedMessageType> listener) {
        clientDropListeners.add(listener);
    }

    /**
     * @param listener gets the group and the reason of each message dropped for a shared
     *                 subscription group.
     */
    public void addGroupDropListener(final BiConsumer<String, DroppedMessageType> listener) {
        groupDropListeners.add(listener);
    }

    /**
     * A message for the client is dropped for the reason given.
     */
    public void clientDropped(final String clientId, final DroppedMessageType type) {
        metricRegistry.counter(counterName(type)).inc();
        clientDropListeners.forEach(listener -> listener.accept(clientId, type));
    }

    /**
     * A message for the shared subscription group is dropped for the reason given, a SHARED one.
     */
    public void groupDropped(final String group, final DroppedMessageType type) {
        metricRegistry.counter(counterName(type)).inc();
        groupDropListeners.forEach(listener -> listener.accept(group, type));
    }

    private static String counterName(final DroppedMessageType type) {
        return switch (type) {
            case CLIENT_MESSAGE_QUEUE_FULL, SHARED_CLIENT_MESSAGE_QUEUE_FULL -> MetricNames.DROPPED_CLIENT_QUEUE_FULL.getName();
            case QOS_0_MEMORY_EXCEEDED, SHARED_QOS_0_MEMORY_EXCEEDED -> MetricNames.DROPPED_QOS_0_MEMORY_EXCEEDED.getName();
            case QOS_0_CHANNEL_NOT_WRITABLE -> MetricNames.DROPPED_QOS_0_NOT_WRITABLE.getName();
            case MAX_PACKET_SIZE_EXCEEDED -> MetricNames.DROPPED_MAX_PACKET_SIZE_EXCEEDED.getName();
            case EXTENSION_PREVENTED -> MetricNames.DROPPED_EXTENSION_PREVENTED.getName();
            case INTERNAL_ERROR, SHARED_INTERNAL_ERROR -> MetricNames.DROPPED_INTERNAL_ERROR.getName();
        };
    }
}
