package app.topictree.request;

import annotation.Nullable;
import mqtt.message.Qos;
import request.KeyedRequest;

/**
 * Sends a subscription that the owner of a topic's prefix added to a replica of the prefix.
 * The topic filter is the topic itself; its wildcards decide whether the replica checks the prefix.
 * The owner id is the key of the prefix: {@code TopicUtils.firstSegments(topic, distribution level)}.
 * A null shared group stands for a subscription that is not shared.
 */
public class ReplicateAddRequest implements KeyedRequest {

    private final String topic;
    private final String topicFilter;
    private final String ownerId;
    private final String clientId;
    private final Qos qos;
    private final @Nullable String sharedGroup;

    public ReplicateAddRequest(final String topic, final String topicFilter, final String ownerId,
                               final String clientId, final Qos qos, final @Nullable String sharedGroup) {
        this.topic = topic;
        this.topicFilter = topicFilter;
        this.ownerId = ownerId;
        this.clientId = clientId;
        this.qos = qos;
        this.sharedGroup = sharedGroup;
    }

    @Override
    public String getName() {
        return "ReplicateAddRequest";
    }

    @Override
    public String getKey() {
        return ownerId;
    }

    public String getTopic() {
        return topic;
    }

    public String getTopicFilter() {
        return topicFilter;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getClientId() {
        return clientId;
    }

    public Qos getQos() {
        return qos;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }
}
