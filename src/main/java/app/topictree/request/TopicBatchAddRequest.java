package app.topictree.request;

import app.services.TopicWrapper;
import com.google.common.collect.ImmutableList;
import request.KeyedRequest;

/**
 * Asks the owner of the topics' prefixes to add subscriptions of a client, all or none.
 * Keyed by the client id, so that the batches of one client run in order.
 */
public class TopicBatchAddRequest implements KeyedRequest {

    private final String clientId;
    private final ImmutableList<TopicWrapper> topics;

    public TopicBatchAddRequest(final String clientId, final ImmutableList<TopicWrapper> topics) {
        this.clientId = clientId;
        this.topics = topics;
    }

    @Override
    public String getName() {
        return "TopicBatchAddRequest";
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
