package app.topictree.request;

import app.providers.SubscriptionHolder;
import com.google.common.collect.ImmutableSet;

/**
 * The answer to a {@link SubscriberTopicGetRequest}: the subscribers whose filter matches the topic,
 * one holder per client with each of its matching subscriptions.
 */
public class SubscriberTopicGetResponse {

    private final ImmutableSet<SubscriptionHolder> subscribers;

    public SubscriberTopicGetResponse(final ImmutableSet<SubscriptionHolder> subscribers) {
        this.subscribers = subscribers;
    }

    public ImmutableSet<SubscriptionHolder> getSubscribers() {
        return subscribers;
    }
}
