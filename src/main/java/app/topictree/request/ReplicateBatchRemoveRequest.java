package app.topictree.request;

import app.messages.TopicRemoval;
import com.google.common.collect.ImmutableList;
import request.KeyedRequest;

/**
 * Sends subscriptions of a client that the owner removed to a replica of each topic's prefix.
 * Keyed by the client id, so that the batches of one client run in order.
 */
public class ReplicateBatchRemoveRequest implements KeyedRequest {

    private final String clientId;
    private final ImmutableList<TopicRemoval> topics;

    public ReplicateBatchRemoveRequest(final String clientId, final ImmutableList<TopicRemoval> topics) {
        this.clientId = clientId;
        this.topics = topics;
    }

    @Override
    public String getName() {
        return "ReplicateBatchRemoveRequest";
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
