package app.topictree.request;

import app.services.TopicWrapper;
import com.google.common.collect.ImmutableList;
import request.KeyedRequest;

/**
 * Sends subscriptions of a client that the owner added to a replica of each topic's prefix.
 * Keyed by the client id, so that the batches of one client run in order.
 */
public class ReplicateBatchAddRequest implements KeyedRequest {

    private final String clientId;
    private final ImmutableList<TopicWrapper> topics;

    public ReplicateBatchAddRequest(final String clientId, final ImmutableList<TopicWrapper> topics) {
        this.clientId = clientId;
        this.topics = topics;
    }

    @Override
    public String getName() {
        return "ReplicateBatchAddRequest";
    }

    @Override
    public String getKey() {
        return clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public ImmutableList<TopicWrapper> getTopics() {
        return topics;
    }
}
