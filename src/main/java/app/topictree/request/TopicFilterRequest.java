package app.topictree.request;

import annotation.Nullable;
import request.KeyedRequest;

/**
 * Asks the owner of a topic filter for its retained message in a shared group.
 * A null shared group stands for a subscription that is not shared.
 * Keyed by the topic filter.
 */
public class TopicFilterRequest implements KeyedRequest {

    private final String topicFilter;
    private final @Nullable String sharedGroup;

    public TopicFilterRequest(final String topicFilter, final @Nullable String sharedGroup) {
        this.topicFilter = topicFilter;
        this.sharedGroup = sharedGroup;
    }

    @Override
    public String getName() {
        return "TopicFilterRequest";
    }

    @Override
    public String getKey() {
        return topicFilter;
    }

    public String getTopicFilter() {
        return topicFilter;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }
}
