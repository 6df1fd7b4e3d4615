/*
 * Keeps each client's subscriptions as an immutable snapshot in a concurrent map and replaces the
 * snapshot on every change. On the owner, change stamps an add or removal with a timestamp and
 * this node's vector clock and applies it under the map's per-key lock. It then sends the matching
 * request to each replica. On a replica, replicated applies the owner's stamps as given. Both
 * paths merge through Subscriptions.put, which keeps the newer change per topic, so reordered or
 * repeated deliveries converge.
 */
package store;

import clientstate.Subscription;
import annotation.Nullable;
import app.cluster.transport.ClusterCommunicationService;
import app.futures.FutureUtils;
import app.retry.RetryRequestFactory;
import app.services.TopicWrapper;
import cluster.ClusterConfig;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import config.ConfigLoader;
import entry.SessionEntry;
import filter.Filter;
import mqtt.message.Qos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import persistence.retained.Pair;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;
import request.Request;
import result.Result.Status;
import session.ClientSessionSubscriptionAddReplicationRequest;
import session.ClientSessionSubscriptionBatchedAddReplicationRequest;
import session.ClientSessionSubscriptionBatchedRemoveReplicationRequest;
import session.ClientSessionSubscriptionRemoveReplicationRequest;
import session.ClientSessionSubscriptionReplicationRequest;
import session.SubscriptionsByIdHolder;
import subscription.SubscriptionFilter;
import subscription.SubscriptionGetResult;
import task.RetainedTask;
import topic.Account;
import util.Result;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

/**
 * The subscriptions of the clients, in memory. Each subscription keeps the vector clock and the
 * timestamp of its last change, and a removed one stays as a mark so that an older add arriving
 * later does not bring it back; a removal of all subscriptions leaves its timestamp, before which
 * no change counts. The owner gives each change of a client a timestamp after the client's last one.
 */
@LazySingleton
public class ClientServiceImpl implements ClientService {

    private static final Logger log = LoggerFactory.getLogger(ClientServiceImpl.class);

    /**
     * This store keeps every client in one bucket, so a search answers with one result.
     */
    private static final int BUCKET = 0;

    /**
     * Every write goes through compute or computeIfPresent, which replaces the snapshot atomically
     * for that key. None of the shown functions returns null, so a client is never removed from
     * the map.
     */
    private final Map<String, Subscriptions> clients = new ConcurrentHashMap<>();
    private final ClusterConfig clusterConfig;
    private final String nodeId;
    private final ClusterCommunicationService communicationService;
    /**
     * How many replicas each change is sent to; read once from the configuration at construction.
     */
    private final int replicaCount;
    /**
     * Injected into the field, as the loader itself reads this store; left out by an injector that
     * binds this store as an instance and has no handover.
     */
    @com.google.inject.Inject(optional = true)
    private Provider<RetainedMessagesLoader> loader;

    @Inject
    public ClientServiceImpl(final ClusterConfig clusterConfig, final ClusterConfiguration clusterConfiguration,
                             final ClusterCommunicationService communicationService, final ConfigLoader configLoader) {
        this.clusterConfig = clusterConfig;
        this.nodeId = clusterConfiguration.getNodeId();
        this.communicationService = communicationService;
        this.replicaCount = configLoader.getConfig().getReplicaCount();
    }

    @Override
    public ListenableFuture<Void> addSubscription(final String clientId, final Account subscription) {
        // The replication request carries the same vector clock and timestamp as the local add, so
        // replicas store an entry equal to the owner's.
        return change(clientId, (subscriptions, vectorClock, timestamp) -> subscriptions.add(ImmutableSet.of(subscription), vectorClock, timestamp),
                (vectorClock, timestamp) -> new ClientSessionSubscriptionAddReplicationRequest(timestamp, vectorClock, clientId, subscription));
    }

    /**
     * The replicas are sent the subscription as this node held it, or with QoS 0 if it held none.
     */
    @Override
    public ListenableFuture<Void> removeSubscription(final String clientId, final String topic) {
        // This lookup runs before change does. A topic never held, or already removed, gives null,
        // because a removal mark holds no subscription. The replicas use only the topic, so this
        // QoS never reaches their state.
        final Subscriptions current = clients.get(clientId);
        final Account held = current == null ? null : current.get(topic);
        final Account subscription = held != null ? held : new Account(topic, Qos.AT_MOST_ONCE);
        return change(clientId, (subscriptions, vectorClock, timestamp) -> subscriptions.remove(ImmutableSet.of(topic), vectorClock, timestamp),
                (vectorClock, timestamp) -> new ClientSessionSubscriptionRemoveReplicationRequest(timestamp, vectorClock, clientId, subscription));
    }

    /**
     * Each subscription is granted the quality of service it asks for.
     */
    @Override
    public ListenableFuture<ImmutableList<SessionEntry>> addSubscriptions(final String clientId, final ImmutableSet<Account> subscriptions) {
        // The granted list comes from the request alone: one entry per subscription, in set order,
        // with the QoS that was asked for. It is the same whatever put keeps.
        final ImmutableList.Builder<SessionEntry> entries = ImmutableList.builder();
        for (final Account subscription : subscriptions) {
            entries.add(new SessionEntry(subscription.getTopic(), subscription.getQos()));
        }
        final ImmutableList<SessionEntry> granted = entries.build();
        return Futures.transform(change(clientId, (current, vectorClock, timestamp) -> current.add(subscriptions, vectorClock, timestamp),
                        (vectorClock, timestamp) -> new ClientSessionSubscriptionBatchedAddReplicationRequest(timestamp, vectorClock, clientId, subscriptions)),
                ignored -> granted, MoreExecutors.directExecutor());
    }

    @Override
    public ListenableFuture<Void> removeSubscriptions(final String clientId, final ImmutableSet<String> topics) {
        // Topics the client never held still get a removal mark, both here and on the replicas.
        return change(clientId, (subscriptions, vectorClock, timestamp) -> subscriptions.remove(topics, vectorClock, timestamp),
                (vectorClock, timestamp) -> new ClientSessionSubscriptionBatchedRemoveReplicationRequest(timestamp, vectorClock, clientId, topics));
    }

    @Override
    public ListenableFuture<Void> replicateAddSubscription(final String clientId, final Account subscription, final Filter vectorClock,
                                                           final long timestamp) {
        // Replica writes keep the owner's clock and timestamp, and the merge in put decides
        // whether they count. For example, an add that arrives after a newer removal is dropped.
        return replicated(clientId, subscriptions -> subscriptions.add(ImmutableSet.of(subscription), vectorClock, timestamp));
    }

    @Override
    public ListenableFuture<Void> replicateRemoveSubscription(final String clientId, final Account subscription, final Filter vectorClock,
                                                              final long timestamp) {
        // Only the topic is used; the subscription's QoS plays no part in a removal.
        return replicated(clientId, subscriptions -> subscriptions.remove(ImmutableSet.of(subscription.getTopic()), vectorClock, timestamp));
    }

    @Override
    public ListenableFuture<Void> replicateAddSubscriptions(final String clientId, final ImmutableSet<Account> subscriptions,
                                                            final Filter vectorClock, final long timestamp) {
        return replicated(clientId, current -> current.add(subscriptions, vectorClock, timestamp));
    }

    @Override
    public ListenableFuture<Void> replicateRemoveSubscriptions(final String clientId, final ImmutableSet<String> topics,
                                                               final Filter vectorClock, final long timestamp) {
        return replicated(clientId, subscriptions -> subscriptions.remove(topics, vectorClock, timestamp));
    }

    @Override
    public ListenableFuture<Void> replicateRemoveAllSubscriptions(final String clientId, final Filter vectorClock, final long timestamp) {
        // The vector clock is unused here. A removal of all subscriptions is ordered by its
        // timestamp alone, through clear.
        return replicated(clientId, subscriptions -> subscriptions.clear(timestamp));
    }

    @Override
    public ListenableFuture<SubscriptionGetResult> findSubscriptions(final String clientId) {
        return Futures.immediateFuture(getClientSubscriptions(clientId));
    }

    @Override
    public ListenableFuture<SubscriptionsByIdHolder> findSubscriptions(final SubscriptionFilter filter) {
        // Scans every client, and the map's iteration is weakly consistent, so a change made
        // during the scan may or may not be seen. Removal marks are skipped, a client with no
        // match is left out, and the map's keys keep the result free of duplicates.
        final ImmutableMap.Builder<String, Set<Account>> found = ImmutableMap.builder();
        for (final Map.Entry<String, Subscriptions> client : clients.entrySet()) {
            final ImmutableSet.Builder<Account> matching = ImmutableSet.builder();
            for (final Account subscription : client.getValue().getResult().getSubscriptions()) {
                if (filter.matches(subscription.getTopic())) {
                    matching.add(subscription);
                }
            }
            final ImmutableSet<Account> taken = matching.build();
            if (!taken.isEmpty()) {
                found.put(client.getKey(), taken);
            }
        }
        return Futures.immediateFuture(new SubscriptionsByIdHolder(ImmutableMap.of(BUCKET, new Result<>(Status.SUCCESS, found.build()))));
    }

    @Override
    public Subscription getSubscription(final String clientId) {
        final ImmutableSet<Account> subscriptions = getClientSubscriptions(clientId).getSubscriptions();
        // Returns null for a client with no live subscription. Otherwise the flag tells whether
        // any topic starts with $share/, so $share/g/a/# makes it true.
        return subscriptions.isEmpty() ? null
                : new Subscription(subscriptions.stream().anyMatch(subscription -> subscription.getTopic().startsWith("$share/")));
    }

    @Override
    public SubscriptionGetResult getClientSubscriptions(final String clientId) {
        // An unknown client reads as EMPTY, so this never returns null and never adds the client
        // to the map.
        return clients.getOrDefault(clientId, Subscriptions.EMPTY).getResult();
    }

    @Override
    public void invalidateSharedSubscriptionCache(final String clientId, final ImmutableSet<TopicWrapper> keys) {
        log.trace("The subscriptions of client {} are read anew after a change of {} shared subscriptions.", clientId, keys.size());
        // The keys serve only the trace count. computeIfPresent swaps in a copy with no cached
        // result, and does nothing for an unknown client.
        clients.computeIfPresent(clientId, (id, subscriptions) -> subscriptions.uncached());
    }

    /**
     * Each client's subscriptions go as one replication with the time of their last change.
     */
    @Override
    public ListenableFuture<Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> readNext(
            final RetainedQuery query, final Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> pair) {
        final ImmutableSet.Builder<ClientSessionSubscriptionReplicationRequest> batch = ImmutableSet.builder();
        // The query's filter is a live view over the map's keys, and the pair picks which of them
        // form this batch.
        for (final String clientId : pair.nextKeys(Collections2.filter(clients.keySet(), query::matches))) {
            final Subscriptions subscriptions = clients.getOrDefault(clientId, Subscriptions.EMPTY);
            // A client holding only removal marks sends nothing, so those marks are not handed
            // over.
            if (!subscriptions.getResult().getSubscriptions().isEmpty()) {
                // The client's last change serves as both the timestamp and this node's clock
                // entry. For example, a client last changed at 1000 goes with timestamp 1000 and
                // clock {this node: 1000}, carrying its whole live set.
                batch.add(new ClientSessionSubscriptionReplicationRequest(subscriptions.lastChange,
                        new Filter(ImmutableMap.of(nodeId, subscriptions.lastChange)), clientId, subscriptions.getResult().getSubscriptions()));
            }
        }
        return Futures.immediateFuture(pair.withItems(batch.build()));
    }

    @Override
    public ListenableFuture<Void> runTask(final RetainedTask task) {
        // The loader provider is asked only when a task runs, and the task is handed the loader's
        // batch reader to pull the data it hands over.
        return task.run(loader.get()::loadRetainedBatches);
    }

    /**
     * The owner applies a change with the client's next timestamp, then sends it to the replicas.
     *
     * @return done once every replica has acknowledged the change.
     */
    private ListenableFuture<Void> change(final String clientId, final Change change,
                                          final BiFunction<Filter, Long, Request> replication) {
        final AtomicReference<Request> request = new AtomicReference<>();
        // Timestamp, clock, request and new snapshot are all made under the per-key lock, so two
        // changes to one client at the same time get distinct, increasing timestamps.
        clients.compute(clientId, (id, current) -> {
            final Subscriptions subscriptions = current == null ? Subscriptions.EMPTY : current;
            // The wall clock is used unless it is not after the last change. With lastChange 1700
            // and a clock reading of 1500, the timestamp becomes 1701. A new client has lastChange
            // Long.MIN_VALUE, so the wall clock wins.
            final long timestamp = Math.max(System.currentTimeMillis(), subscriptions.lastChange + 1);
            final Filter vectorClock = new Filter(ImmutableMap.of(nodeId, timestamp));
            request.set(replication.apply(vectorClock, timestamp));
            return change.apply(subscriptions, vectorClock, timestamp);
        });
        final ImmutableList.Builder<ListenableFuture<Void>> acknowledged = ImmutableList.builder();
        // The local state changes before any send, so it stays changed whatever the replicas
        // answer. Each send is wrapped by the retry factory before its acknowledgement is
        // collected.
        for (final String replica : clusterConfig.getReplicas(clientId, replicaCount)) {
            acknowledged.add(communicationService.openQueue(request.get(), replica, Void.class)
                    .transform(new RetryRequestFactory<Void, Request>(Void.class).get()));
        }
        return FutureUtils.allOf(acknowledged.build());
    }

    private ListenableFuture<Void> replicated(final String clientId, final UnaryOperator<Subscriptions> change) {
        // No new timestamp is made, but lastChange still rises to the largest one applied. Changes
        // this node later makes for the client as owner are therefore stamped after the replicated
        // ones.
        clients.compute(clientId, (id, current) -> change.apply(current == null ? Subscriptions.EMPTY : current));
        return Futures.immediateVoidFuture();
    }

    /**
     * A change of a client's subscriptions, made with its vector clock and timestamp.
     */
    private interface Change {

        Subscriptions apply(Subscriptions subscriptions, Filter vectorClock, long timestamp);
    }

    /**
     * The subscriptions of one client, never changed: a change makes a new one.
     */
    private static final class Subscriptions {

        /**
         * Long.MIN_VALUE lets every change pass put's clear check, and it makes the first owner
         * timestamp the wall clock. This one shared instance caches its empty result once.
         */
        static final Subscriptions EMPTY = new Subscriptions(ImmutableMap.of(), Long.MIN_VALUE, Long.MIN_VALUE);

        /**
         * Each topic with its last change; the subscription of a removed topic is null.
         */
        private final ImmutableMap<String, Entry> entries;
        /**
         * The timestamp of the last removal of all subscriptions: no change before it counts.
         */
        private final long clearedAt;
        /**
         * The largest timestamp passed to any add, remove or clear, even one that put rejected. It
         * seeds the owner's next timestamp and stamps handover batches.
         */
        private final long lastChange;
        /**
         * The subscriptions as they are read, built at the first read.
         */
        private volatile SubscriptionGetResult result;

        private Subscriptions(final ImmutableMap<String, Entry> entries, final long clearedAt, final long lastChange) {
            this.entries = entries;
            this.clearedAt = clearedAt;
            this.lastChange = lastChange;
        }

        @Nullable
        Account get(final String topic) {
            // Returns null both for a topic never seen and for one whose last change was a
            // removal.
            final Entry entry = entries.get(topic);
            return entry == null ? null : entry.subscription;
        }

        Subscriptions add(final ImmutableSet<Account> subscriptions, final Filter vectorClock, final long timestamp) {
            // Works on a mutable copy, so this snapshot stays unchanged for any reader still
            // holding it.
            final Map<String, Entry> changed = new HashMap<>(entries);
            for (final Account subscription : subscriptions) {
                put(changed, subscription.getTopic(), new Entry(subscription, vectorClock, timestamp));
            }
            return new Subscriptions(ImmutableMap.copyOf(changed), clearedAt, Math.max(lastChange, timestamp));
        }

        Subscriptions remove(final Set<String> topics, final Filter vectorClock, final long timestamp) {
            final Map<String, Entry> changed = new HashMap<>(entries);
            for (final String topic : topics) {
                // The mark keeps the removal's clock and timestamp, so an older add that arrives
                // later loses in put.
                put(changed, topic, new Entry(null, vectorClock, timestamp));
            }
            return new Subscriptions(ImmutableMap.copyOf(changed), clearedAt, Math.max(lastChange, timestamp));
        }

        /**
         * Removes every subscription older than the change; a newer one stays.
         */
        Subscriptions clear(final long timestamp) {
            // A repeated or older removal of all subscriptions changes nothing.
            if (timestamp <= clearedAt) {
                return this;
            }
            final ImmutableMap.Builder<String, Entry> newer = ImmutableMap.builder();
            entries.forEach((topic, entry) -> {
                // Entries at or before the clear's timestamp are dropped, removal marks included,
                // and newer ones stay. For example, a at 100 and b at 300 cleared at 200 keep only
                // b, with clearedAt 200 and lastChange 300.
                if (entry.timestamp > timestamp) {
                    newer.put(topic, entry);
                }
            });
            return new Subscriptions(newer.build(), timestamp, Math.max(lastChange, timestamp));
        }

        /**
         * Keeps the same entries and stamps but no cached result, so the next getResult builds the
         * set anew.
         */
        Subscriptions uncached() {
            return new Subscriptions(entries, clearedAt, lastChange);
        }

        SubscriptionGetResult getResult() {
            // The volatile field is read once. Two threads may both build the set, but they build
            // equal ones, and either may be kept.
            SubscriptionGetResult read = result;
            if (read == null) {
                final ImmutableSet.Builder<Account> subscriptions = ImmutableSet.builder();
                for (final Entry entry : entries.values()) {
                    // Removal marks are skipped, so a read sees only live subscriptions, in the
                    // order of the entries map.
                    if (entry.subscription != null) {
                        subscriptions.add(entry.subscription);
                    }
                }
                read = new SubscriptionGetResult(subscriptions.build());
                result = read;
            }
            return read;
        }

        /**
         * A change counts unless a removal of all subscriptions or a change of the topic is newer;
         * the same change that comes again changes nothing.
         */
        private void put(final Map<String, Entry> changed, final String topic, final Entry entry) {
            final Entry current = changed.get(topic);
            // With b held at 300 under clock C: an add of b at 250 is dropped, the same change at
            // 300 with C is dropped, one at 300 with another clock replaces it, and one at 350
            // replaces it. Anything before clearedAt is dropped.
            if (entry.timestamp < clearedAt || current != null && (current.timestamp > entry.timestamp
                    || current.timestamp == entry.timestamp && current.vectorClock.equals(entry.vectorClock))) {
                return;
            }
            changed.put(topic, entry);
        }
    }

    /**
     * The last change of one topic: its subscription, null once removed, with the vector clock and
     * the timestamp of the change.
     */
    private static final class Entry {

        /**
         * Null marks a removal, kept so that older adds cannot bring the topic back.
         */
        @Nullable
        private final Account subscription;
        /**
         * Compared only when two changes of a topic have the same timestamp.
         */
        private final Filter vectorClock;
        private final long timestamp;

        Entry(@Nullable final Account subscription, final Filter vectorClock, final long timestamp) {
            this.subscription = subscription;
            this.vectorClock = vectorClock;
            this.timestamp = timestamp;
        }
    }
}
