package app.topictree.request;

import app.providers.SubscriptionHolder;
import com.google.common.collect.ImmutableSet;

/**
 * The answer to a {@link SubscriberFilterGetRequest}: the subscribers of exactly the topic filter, one
 * holder per client.
 */
public class SubscriberFilterGetResponse {

    private final ImmutableSet<SubscriptionHolder> subscribers;

    public SubscriberFilterGetResponse(final ImmutableSet<SubscriptionHolder> subscribers) {
        this.subscribers = subscribers;
    }

    public ImmutableSet<SubscriptionHolder> getSubscribers() {
        return subscribers;
    }
}
