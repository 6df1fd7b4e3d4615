package app.topictree.request;

import request.KeyedRequest;

/**
 * Asks the owner of a topic filter's prefix, or a replica, for a client's subscriptions to the filter.
 * The owner id is the key of the prefix: {@code TopicUtils.firstSegments(topic, distribution level)}.
 */
public class TopicGetRequest implements KeyedRequest {

    private final String topic;
    private final String ownerId;
    private final String clientId;

    public TopicGetRequest(final String topic, final String ownerId, final String clientId) {
        this.topic = topic;
        this.ownerId = ownerId;
        this.clientId = clientId;
    }

    @Override
    public String getName() {
        return "TopicGetRequest";
    }

    @Override
    public String getKey() {
        return ownerId;
    }

    public String getTopic() {
        return topic;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getClientId() {
        return clientId;
    }
}
