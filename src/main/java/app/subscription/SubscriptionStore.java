package app.subscription;

import annotation.Nullable;
import app.providers.SubscriptionHolder;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import mqtt.message.Qos;
import query.RetainedQuery;
import task.RetainedTask;

/**
 * The subscriptions that this node holds in the topic tree, and the lookups of them. A null shared
 * group stands for the subscriptions that are not shared.
 */
public interface SubscriptionStore {

    /**
     * Holds a subscription handed over from another node, under the topic filter given.
     */
    void addSubscription(SubscriptionRecord subscription, String topic);

    /**
     * A replica holds a subscription that the owner of its prefix sent.
     *
     * @param topicFilter the same filter as topic, as the owner sends it.
     */
    void replicateSubscription(String clientId, String topic, String topicFilter, Qos qos, @Nullable String sharedGroup);

    void replicateRemoveSubscription(String clientId, String topic, @Nullable String sharedGroup);

    /**
     * @return the client's subscriptions to exactly this topic filter, shared or not; an empty set if
     * there are none.
     */
    SubscriptionHolder getSubscription(String clientId, String topic);

    /**
     * @return the subscribers of exactly this topic filter in the shared group (every subscriber for a
     *         null group), one holder per client.
     */
    ImmutableSet<SubscriptionHolder> getSubscribers(String topicFilter, @Nullable String sharedGroup);

    /**
     * @return the subscribers in the shared group (every subscriber for a null group) whose filter
     * matches the published topic, one holder per client with each of its matching subscriptions.
     */
    ImmutableSet<SubscriptionHolder> getTopicSubscribers(String topic, @Nullable String sharedGroup);

    /**
     * @return the subscriptions held here whose topic prefixes the query takes.
     */
    ImmutableSet<SubscriptionRecord> getSubscriptions(RetainedQuery query);

    /**
     * Hands the subscriptions held here to the nodes that now own or replicate their prefixes.
     */
    ListenableFuture<Void> runTask(RetainedTask task);
}
