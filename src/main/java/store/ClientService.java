package store;

import annotation.Nullable;
import clientstate.Subscription;
import app.services.TopicWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import entry.SessionEntry;
import filter.Filter;
import persistence.retained.Pair;
import query.RetainedQuery;
import session.ClientSessionSubscriptionReplicationRequest;
import session.SubscriptionsByIdHolder;
import subscription.SubscriptionFilter;
import subscription.SubscriptionGetResult;
import task.RetainedTask;
import topic.Account;

/**
 * The subscriptions of each client that this node holds, as the owner of the client's id or as a
 * replica. The owner changes them and sends each change to the replicas, and a change is done once
 * the replicas have it; a replica applies a change unless it holds a newer one. A shared
 * subscription is kept as its topic, {@code $share/group/filter}.
 */
public interface ClientService {

    /*
     * On the owner of the client id
     */

    ListenableFuture<Void> addSubscription(String clientId, Account subscription);

    ListenableFuture<Void> removeSubscription(String clientId, String topic);

    /**
     * @return one entry for each subscription, in their order, with the quality of service granted.
     */
    ListenableFuture<ImmutableList<SessionEntry>> addSubscriptions(String clientId, ImmutableSet<Account> subscriptions);

    ListenableFuture<Void> removeSubscriptions(String clientId, ImmutableSet<String> topics);

    /*
     * On a replica: the change that the owner made, with its vector clock and timestamp
     */

    ListenableFuture<Void> replicateAddSubscription(String clientId, Account subscription, Filter vectorClock, long timestamp);

    ListenableFuture<Void> replicateRemoveSubscription(String clientId, Account subscription, Filter vectorClock, long timestamp);

    ListenableFuture<Void> replicateAddSubscriptions(String clientId, ImmutableSet<Account> subscriptions, Filter vectorClock,
                                                     long timestamp);

    ListenableFuture<Void> replicateRemoveSubscriptions(String clientId, ImmutableSet<String> topics, Filter vectorClock,
                                                        long timestamp);

    ListenableFuture<Void> replicateRemoveAllSubscriptions(String clientId, Filter vectorClock, long timestamp);

    /*
     * Reads
     */

    ListenableFuture<SubscriptionGetResult> findSubscriptions(String clientId);

    /**
     * @return the clients that hold subscriptions the filter takes, each with those subscriptions.
     */
    ListenableFuture<SubscriptionsByIdHolder> findSubscriptions(SubscriptionFilter filter);

    SubscriptionGetResult getClientSubscriptions(String clientId);

    /**
     * The next read of the client's subscriptions is built anew.
     *
     * @param keys the shared subscriptions that changed.
     */
    void invalidateSharedSubscriptionCache(String clientId, ImmutableSet<TopicWrapper> keys);

    /**
     * @return whether the client holds a subscription here and whether one of them is shared; null
     *         if it holds none.
     */
    @Nullable
    Subscription getSubscription(String clientId);

    /*
     * Handover
     */

    /**
     * @return the next batch of the subscriptions of the clients held here whose keys the query takes.
     */
    ListenableFuture<Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> readNext(
            RetainedQuery query, Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> pair);

    /**
     * Hands the subscriptions of the clients held here to the nodes that now own or replicate their keys.
     */
    ListenableFuture<Void> runTask(RetainedTask task);
}
