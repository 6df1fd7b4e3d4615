package app.topictree.request;

import app.subscription.SubscriptionRecord;
import com.google.common.collect.ImmutableSet;
import request.Request;

/**
 * Hands subscriptions of the topic tree to another node, which holds each of them. It is not keyed:
 * its subscriptions may be of many prefixes, and the receiver checks no ownership.
 */
public class ClientSubscriptionsRequest implements Request {

    private final ImmutableSet<SubscriptionRecord> subscriptions;

    public ClientSubscriptionsRequest(final ImmutableSet<SubscriptionRecord> subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public String getName() {
        return "ClientSubscriptionsRequest";
    }

    public ImmutableSet<SubscriptionRecord> getSubscriptions() {
        return subscriptions;
    }
}
