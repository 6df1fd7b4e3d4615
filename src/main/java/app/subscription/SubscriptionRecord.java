package app.subscription;

import annotation.Nullable;
import mqtt.message.Qos;

/**
 * One subscription of a client, as topic-tree data is handed to another node: the topic filter, the
 * QoS granted on it and its shared group, null if it is not shared.
 */
public class SubscriptionRecord {

    private final String clientId;
    private final String topic;
    private final Qos qos;
    private final @Nullable String sharedGroup;

    public SubscriptionRecord(final String clientId, final String topic, final Qos qos, final @Nullable String sharedGroup) {
        this.clientId = clientId;
        this.topic = topic;
        this.qos = qos;
        this.sharedGroup = sharedGroup;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTopic() {
        return topic;
    }

    public Qos getQos() {
        return qos;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }
}
