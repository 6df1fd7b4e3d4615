package metrics;

/**
 * The names under which the node's metrics are kept in the metric registry.
 */
public enum MetricNames {

    /** Gauge: the open network channels. */
    CHANNEL_GROUP_METRICS("networking.channels.open"),
    /** Gauge set: the connections and their traffic. */
    CONNECTION_METRICS("networking.connections"),
    /** Gauge set: the message handlers. */
    HANDLER_METRICS("networking.handlers"),

    /** Counters of messages dropped, one per reason. */
    DROPPED_INTERNAL_ERROR("messages.dropped.internal-error.count"),
    DROPPED_CLIENT_QUEUE_FULL("messages.dropped.queue-full.count"),
    DROPPED_EXTENSION_PREVENTED("messages.dropped.extension-prevented.count"),
    DROPPED_QOS_0_MEMORY_EXCEEDED("messages.dropped.qos-0-memory-exceeded.count"),
    DROPPED_QOS_0_NOT_WRITABLE("messages.dropped.not-writable.count"),
    DROPPED_MAX_PACKET_SIZE_EXCEEDED("messages.dropped.message-too-large.count"),

    /** Counter: PUBLISH messages received from clients. */
    COUNTER_SNAPSHOT("messages.incoming.publish.count"),
    /** Counter: PUBLISH messages sent to clients. */
    COUNTER_SNAPSHOT_TWO("messages.outgoing.publish.count"),
    /** Gauge: bytes read from clients per second. */
    INTEGER_GAUGE("networking.bytes.read.per-second"),
    /** Gauge: bytes written to clients per second. */
    INTEGER_GAUGE_TWO("networking.bytes.write.per-second"),
    /** Counter: the clients connected to this node. */
    LONG_COUNTER("networking.connections.current"),
    /** Gauge: bytes read from clients in total. */
    LONG_GAUGE("networking.bytes.read.total"),
    /** Gauge: bytes written to clients in total. */
    LONG_GAUGE_TWO("networking.bytes.write.total"),

    /** Gauges of the operating system's network statistics. */
    TCP_CONS("system.network.tcp.connections"),
    TCP_RETRANS("system.network.tcp.retransmissions"),
    UDP_CONS("system.network.udp.connections"),
    UDP_RETRANS("system.network.udp.retransmissions"),

    /** Counters of the extension message consumers. */
    CONSUMER_PROCESSED("extension.consumer.processed.count"),
    CONSUMER_ASYNC_TIMED_OUT("extension.consumer.async-timed-out.count"),
    CONSUMER_EXCEPTIONAL("extension.consumer.exceptional.count"),
    /** Counter: messages that reached this node for the extension message consumers. */
    INCOMING_CONSUMER_MESSAGES("extension.consumer.incoming.count");

    private final String name;

    MetricNames(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
