package app.topictree.request;

import annotation.Nullable;
import mqtt.message.Qos;
import request.KeyedRequest;

/**
 * Asks the owner of a topic's prefix to add a subscription of a client to the topic tree.
 * A null shared group stands for a subscription that is not shared.
 * The owner id is the key of the prefix: {@code TopicUtils.firstSegments(topic, distribution level)}.
 */
public class TopicAddRequest implements KeyedRequest {

    private final String clientId;
    private final String topic;
    private final Qos qos;
    private final @Nullable String sharedGroup;
    private final String ownerId;

    public TopicAddRequest(final String clientId, final String topic, final Qos qos, final @Nullable String sharedGroup,
                           final String ownerId) {
        this.clientId = clientId;
        this.topic = topic;
        this.qos = qos;
        this.sharedGroup = sharedGroup;
        this.ownerId = ownerId;
    }

    @Override
    public String getName() {
        return "TopicAddRequest";
    }

    @Override
    public String getKey() {
        return ownerId;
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

    public String getOwnerId() {
        return ownerId;
    }
}
