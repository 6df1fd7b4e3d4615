package app.topictree.request;

import annotation.Nullable;
import request.KeyedRequest;

/**
 * Asks the owner of a topic filter's prefix, or a replica, for the subscribers of exactly that filter.
 * The owner id is the key of the prefix: {@code TopicUtils.firstSegments(topic, distribution level)}.
 * A null shared group stands for a subscription that is not shared.
 */
public class SubscriberFilterGetRequest implements KeyedRequest {

    private final String topicFilter;
    private final String ownerId;
    private final @Nullable String sharedGroup;

    public SubscriberFilterGetRequest(final String topicFilter, final String ownerId,
                                      final @Nullable String sharedGroup) {
        this.topicFilter = topicFilter;
        this.ownerId = ownerId;
        this.sharedGroup = sharedGroup;
    }

    @Override
    public String getName() {
        return "SubscriberFilterGetRequest";
    }

    @Override
    public String getKey() {
        return ownerId;
    }

    public String getTopicFilter() {
        return topicFilter;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }
}
