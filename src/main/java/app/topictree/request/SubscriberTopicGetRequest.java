package app.topictree.request;

import annotation.Nullable;
import request.KeyedRequest;

/**
 * Asks a node that owns or replicates a prefix for the subscribers whose filter matches a published topic.
 * The owner id is the key of the prefix: {@code TopicUtils.firstSegments(topic, distribution level)}.
 * A null shared group stands for a subscription that is not shared.
 */
public class SubscriberTopicGetRequest implements KeyedRequest {

    private final String topic;
    private final String ownerId;
    private final @Nullable String sharedGroup;

    public SubscriberTopicGetRequest(final String topic, final String ownerId, final @Nullable String sharedGroup) {
        this.topic = topic;
        this.ownerId = ownerId;
        this.sharedGroup = sharedGroup;
    }

    @Override
    public String getName() {
        return "SubscriberTopicGetRequest";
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

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }
}
