package app.topictree.request;

import app.messages.TopicRemoval;
import com.google.common.collect.ImmutableList;
import request.KeyedRequest;

/**
 * Asks the owner of the topics' prefixes to remove subscriptions of a client, all or none.
 * Keyed by the client id, so that the batches of one client run in order.
 */
public class TopicBatchRemoveRequest implements KeyedRequest {

    private final String clientId;
    private final ImmutableList<TopicRemoval> topics;

    public TopicBatchRemoveRequest(final String clientId, final ImmutableList<TopicRemoval> topics) {
        this.clientId = clientId;
        this.topics = topics;
    }

    @Override
    public String getName() {
        return "TopicBatchRemoveRequest";
    }

    @Override
    public String getKey() {
        return clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public ImmutableList<TopicRemoval> getTopics() {
        return topics;
    }
}
