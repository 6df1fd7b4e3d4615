package app.topictree.request;

import mqtt.message.Qos;
import request.KeyedRequest;

/**
 * Asks the owner of a topic's prefix to add a subscription of a client that is not shared.
 * The owner id is the key of the prefix: {@code TopicUtils.firstSegments(topic, distribution level)}.
 */
public class SingleTopicAddRequest implements KeyedRequest {

    private final String clientId;
    private final String topic;
    private final Qos qos;
    private final String ownerId;

    public SingleTopicAddRequest(final String clientId, final String topic, final Qos qos, final String ownerId) {
        this.clientId = clientId;
        this.topic = topic;
        this.qos = qos;
        this.ownerId = ownerId;
    }

    @Override
    public String getName() {
        return "SingleTopicAddRequest";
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

    public String getOwnerId() {
        return ownerId;
    }
}
