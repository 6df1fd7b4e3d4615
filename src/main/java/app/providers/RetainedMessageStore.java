package app.providers;

import annotation.Nullable;
import app.cluster.transport.ClusterCommunicationService;
import app.futures.FutureUtils;
import app.messages.PublishMessage;
import app.messages.TopicRemoval;
import app.retained.RetainedMessageReplicateAddRequest;
import app.retained.RetainedMessageReplicateRemoveRequest;
import app.retry.RetryRequestFactory;
import app.services.TopicWrapper;
import app.subscription.SubscriptionRecord;
import app.subscription.SubscriptionStore;
import app.subscription.TopicTree;
import app.topictree.request.ReplicateAddRequest;
import app.topictree.request.ReplicateBatchAddRequest;
import app.topictree.request.ReplicateBatchRemoveRequest;
import app.topictree.request.ReplicateRemoveRequest;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import config.ConfigLoader;
import config.ConfigReader;
import filter.Filter;
import mqtt.message.Qos;
import persistence.retained.Pair;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;
import request.BucketEntry;
import request.Request;
import retained.RetainedMessage;
import task.RetainedTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The topic tree of this node: per topic filter, the clients subscribed to it with their QoS and
 * shared group, for the topic prefixes ({@link TopicUtils#firstSegments}) that this node owns or
 * replicates. The owner of a prefix applies a write here and sends it to the replicas of the
 * prefix; the future of the write completes when they have acknowledged. A replica applies what it
 * is sent. A published topic is matched against each filter held.
 * <p>
 * It also holds the retained message of each topic whose prefix this node owns or replicates, in
 * the same way: the owner keeps a newer message than the one it holds and sends it to the replicas,
 * which keep the newer one too. A topic filter is matched against the topics held.
 */
@Singleton
public class RetainedMessageStore implements TopicTree, SubscriptionStore {

    private static final Logger log = LoggerFactory.getLogger(RetainedMessageStore.class);

    /**
     * A filter without subscribers is removed.
     */
    private final Map<String, Map<Subscriber, Qos>> filters = new ConcurrentHashMap<>();
    private final Map<String, Retained> retained = new ConcurrentHashMap<>();
    private final ClusterConfig clusterConfig;
    private final ClusterCommunicationService communicationService;
    private final int replicaCount;
    private final int distributionLevel;
    /**
     * Injected into the field, as the loader itself reads this store; left out by an injector that
     * binds this store as an instance and has no handover.
     */
    @com.google.inject.Inject(optional = true)
    private Provider<RetainedMessagesLoader> loader;

    @Inject
    public RetainedMessageStore(final ClusterConfig clusterConfig, final ClusterCommunicationService communicationService,
                                final ConfigLoader configLoader, final ConfigReader configReader) {
        this.clusterConfig = clusterConfig;
        this.communicationService = communicationService;
        this.replicaCount = configLoader.getConfig().getReplicaCount();
        this.distributionLevel = configReader.getInt("topic-tree.distribution-level");
    }

    @Override
    public ListenableFuture<Void> addTopic(final String clientId, final String topic, final Qos qos,
                                           final @Nullable String sharedGroup) {
        put(clientId, topic, qos, sharedGroup);
        return sendToReplicas(topic, new ReplicateAddRequest(topic, topic, ownerKey(topic), clientId, qos, sharedGroup));
    }

    @Override
    public ListenableFuture<Void> addSingleTopic(final String clientId, final String topic, final Qos qos) {
        return addTopic(clientId, topic, qos, null);
    }

    @Override
    public ListenableFuture<ImmutableList<Boolean>> addTopics(final String clientId, final ImmutableList<TopicWrapper> topics) {
        final ImmutableList.Builder<Boolean> added = ImmutableList.builder();
        for (final TopicWrapper topic : topics) {
            added.add(put(clientId, topic.getTopic().getValue(), topic.getQos(), topic.getSharedGroup()));
        }
        final ImmutableList<Boolean> result = added.build();
        log.info("Topic tree: client {} subscribed to {}; this node owns their prefix.", clientId, topics);
        return Futures.transform(replicate(topics, topic -> topic.getTopic().getValue(),
                (replica, replicated) -> send(new ReplicateBatchAddRequest(clientId, replicated), replica)),
                acknowledged -> result, MoreExecutors.directExecutor());
    }

    @Override
    public ListenableFuture<Void> removeTopics(final String clientId, final ImmutableList<TopicRemoval> topics) {
        for (final TopicRemoval topic : topics) {
            remove(clientId, topic.getTopic(), topic.getSharedGroup());
        }
        log.info("Topic tree: client {} unsubscribed from {}; this node owns their prefix.", clientId,
                topics.stream().map(TopicRemoval::getTopic).collect(Collectors.toList()));
        return replicate(topics, TopicRemoval::getTopic,
                (replica, replicated) -> send(new ReplicateBatchRemoveRequest(clientId, replicated), replica));
    }

    @Override
    public void replicateAddTopics(final String clientId, final ImmutableList<TopicWrapper> topics) {
        for (final TopicWrapper topic : topics) {
            put(clientId, topic.getTopic().getValue(), topic.getQos(), topic.getSharedGroup());
        }
    }

    @Override
    public void replicateRemoveTopics(final String clientId, final ImmutableList<TopicRemoval> topics) {
        for (final TopicRemoval topic : topics) {
            remove(clientId, topic.getTopic(), topic.getSharedGroup());
        }
        log.info("Topic tree: client {} unsubscribed from {}; this node owns their prefix.", clientId,
                topics.stream().map(TopicRemoval::getTopic).collect(Collectors.toList()));
    }

    @Override
    public void addSubscription(final SubscriptionRecord subscription, final String topic) {
        put(subscription.getClientId(), topic, subscription.getQos(), subscription.getSharedGroup());
    }

    @Override
    public void replicateSubscription(final String clientId, final String topic, final String topicFilter, final Qos qos,
                                      final @Nullable String sharedGroup) {
        put(clientId, topic, qos, sharedGroup);
    }

    @Override
    public void replicateRemoveSubscription(final String clientId, final String topic, final @Nullable String sharedGroup) {
        remove(clientId, topic, sharedGroup);
    }

    @Override
    public SubscriptionHolder getSubscription(final String clientId, final String topic) {
        final ImmutableSet.Builder<TopicWrapper> subscriptions = ImmutableSet.builder();
        filters.getOrDefault(topic, Map.of()).forEach((subscriber, qos) -> {
            if (subscriber.clientId().equals(clientId)) {
                subscriptions.add(new TopicWrapper(topic, qos, subscriber.sharedGroup()));
            }
        });
        return new SubscriptionHolder(clientId, subscriptions.build());
    }

    @Override
    public ImmutableSet<SubscriptionHolder> getSubscribers(final String topicFilter, final @Nullable String sharedGroup) {
        final Map<String, ImmutableSet.Builder<TopicWrapper>> byClient = new HashMap<>();
        collect(topicFilter, filters.getOrDefault(topicFilter, Map.of()), sharedGroup, byClient);
        return holders(byClient);
    }

    @Override
    public ImmutableSet<SubscriptionHolder> getTopicSubscribers(final String topic, final @Nullable String sharedGroup) {
        final Map<String, ImmutableSet.Builder<TopicWrapper>> byClient = new HashMap<>();
        filters.forEach((filter, subscribers) -> {
            if (matches(filter, topic)) {
                collect(filter, subscribers, sharedGroup, byClient);
            }
        });
        return holders(byClient);
    }

    /**
     * A shared subscription gets no retained message.
     *
     * @return the first, by topic, of the retained messages that match the filter, or null.
     */
    @Nullable
    public PublishMessage getRetained(final String topicFilter, final @Nullable String sharedGroup) {
        final ImmutableList<PublishMessage> messages = getAllRetained(topicFilter);
        return sharedGroup != null || messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * @return the retained messages held here whose topics match the filter, by topic.
     */
    public ImmutableList<PublishMessage> getAllRetained(final String topicFilter) {
        return retained.entrySet().stream().filter(entry -> matches(topicFilter, entry.getKey()))
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new PublishMessage(entry.getKey(), entry.getValue().message().getPayload(),
                        entry.getValue().message().getQos()))
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * @return the key of the node that holds the retained message of the topic.
     */
    public String ownerKey(final String topic) {
        return TopicUtils.firstSegments(topic, distributionLevel);
    }

    /**
     * On the owner: keeps the message of the topic unless a newer one is held, and sends it to the
     * replicas; an empty payload clears the topic.
     */
    public ListenableFuture<Void> putRetained(final String topic, final long timestamp, final RetainedMessage message) {
        if (message.getPayload().length == 0) {
            return removeRetained(topic, timestamp);
        }
        if (!replicateRetained(topic, timestamp, message)) {
            return Futures.immediateFuture(null);
        }
        return sendToReplicas(topic, new RetainedMessageReplicateAddRequest(timestamp, clock(topic), topic, message));
    }

    /**
     * On the owner: clears the topic unless a newer message is held, and sends that to the replicas.
     */
    public ListenableFuture<Void> removeRetained(final String topic, final long timestamp) {
        if (!replicateRetained(topic, timestamp, null)) {
            return Futures.immediateFuture(null);
        }
        return sendToReplicas(topic, new RetainedMessageReplicateRemoveRequest(timestamp, clock(topic), topic));
    }

    /**
     * Keeps the message, or clears the topic for null, unless a newer message is held.
     *
     * @return whether it was applied.
     */
    public boolean replicateRetained(final String topic, final long timestamp, final @Nullable RetainedMessage message) {
        final AtomicBoolean applied = new AtomicBoolean();
        retained.compute(topic, (key, held) -> {
            if (held != null && held.timestamp() > timestamp) {
                return held;
            }
            applied.set(true);
            return message == null ? null : new Retained(timestamp, message);
        });
        return applied.get();
    }

    public void clearRetained() {
        retained.clear();
    }

    /**
     * @return the next batch of the retained messages held here whose topic prefixes the query takes.
     */
    public ListenableFuture<Pair<ImmutableSet<BucketEntry>>> readRetained(final RetainedQuery query,
                                                                          final Pair<ImmutableSet<BucketEntry>> pair) {
        final ImmutableSet.Builder<BucketEntry> entries = ImmutableSet.builder();
        for (final String topic : pair.nextKeys(Collections2.filter(retained.keySet(), topic -> query.matches(ownerKey(topic))))) {
            final Retained held = retained.get(topic);
            if (held != null) {
                entries.add(new RetainedMessageReplicateAddRequest(held.timestamp(), clock(topic), topic, held.message()));
            }
        }
        return Futures.immediateFuture(pair.withItems(entries.build()));
    }

    @Override
    public ImmutableSet<SubscriptionRecord> getSubscriptions(final RetainedQuery query) {
        final ImmutableSet.Builder<SubscriptionRecord> subscriptions = ImmutableSet.builder();
        filters.forEach((filter, subscribers) -> {
            if (query.matches(ownerKey(filter))) {
                subscribers.forEach((subscriber, qos) ->
                        subscriptions.add(new SubscriptionRecord(subscriber.clientId(), filter, qos, subscriber.sharedGroup())));
            }
        });
        return subscriptions.build();
    }

    @Override
    public ListenableFuture<Void> runTask(final RetainedTask task) {
        return task.run(loader.get()::loadSubscribedRetained);
    }

    /**
     * Only the owner of the prefix sends, so it names itself in the clock.
     */
    private Filter clock(final String topic) {
        return new Filter(ImmutableMap.of(clusterConfig.getOwner(ownerKey(topic)), System.nanoTime()));
    }

    private ListenableFuture<Void> sendToReplicas(final String topic, final Request request) {
        final ImmutableList.Builder<ListenableFuture<Void>> acknowledged = ImmutableList.builder();
        for (final String replica : clusterConfig.getReplicas(ownerKey(topic), replicaCount)) {
            acknowledged.add(send(request, replica));
        }
        return FutureUtils.allOf(acknowledged.build());
    }

    /**
     * @return whether the client had no subscription to the filter in the group yet.
     */
    private boolean put(final String clientId, final String topic, final Qos qos, final @Nullable String sharedGroup) {
        final AtomicBoolean added = new AtomicBoolean();
        filters.compute(topic, (filter, subscribers) -> {
            final Map<Subscriber, Qos> held = subscribers == null ? new ConcurrentHashMap<>() : subscribers;
            added.set(held.put(new Subscriber(clientId, sharedGroup), qos) == null);
            return held;
        });
        return added.get();
    }

    private void remove(final String clientId, final String topic, final @Nullable String sharedGroup) {
        filters.computeIfPresent(topic, (filter, subscribers) -> {
            subscribers.remove(new Subscriber(clientId, sharedGroup));
            return subscribers.isEmpty() ? null : subscribers;
        });
    }

    /**
     * Sends each replica the topics of the prefixes it replicates, so that it holds them all.
     */
    private <T> ListenableFuture<Void> replicate(final ImmutableList<T> topics, final Function<T, String> topicOf,
                                                 final BiFunction<String, ImmutableList<T>, ListenableFuture<Void>> sender) {
        final Map<String, ImmutableList.Builder<T>> byReplica = new HashMap<>();
        for (final T topic : topics) {
            for (final String replica : clusterConfig.getReplicas(ownerKey(topicOf.apply(topic)), replicaCount)) {
                byReplica.computeIfAbsent(replica, node -> ImmutableList.builder()).add(topic);
            }
        }
        final ImmutableList.Builder<ListenableFuture<Void>> acknowledged = ImmutableList.builder();
        byReplica.forEach((replica, replicated) -> acknowledged.add(sender.apply(replica, replicated.build())));
        return FutureUtils.allOf(acknowledged.build());
    }

    private <Q extends Request> ListenableFuture<Void> send(final Q request, final String replica) {
        return communicationService.openQueue(request, replica, Void.class)
                .transform(new RetryRequestFactory<Void, Q>(Void.class).get());
    }

    private static void collect(final String filter, final Map<Subscriber, Qos> subscribers, final @Nullable String sharedGroup,
                                final Map<String, ImmutableSet.Builder<TopicWrapper>> byClient) {
        subscribers.forEach((subscriber, qos) -> {
            if (sharedGroup == null || sharedGroup.equals(subscriber.sharedGroup())) {
                byClient.computeIfAbsent(subscriber.clientId(), clientId -> ImmutableSet.builder())
                        .add(new TopicWrapper(filter, qos, subscriber.sharedGroup()));
            }
        });
    }

    private static ImmutableSet<SubscriptionHolder> holders(final Map<String, ImmutableSet.Builder<TopicWrapper>> byClient) {
        final ImmutableSet.Builder<SubscriptionHolder> holders = ImmutableSet.builder();
        byClient.forEach((clientId, subscriptions) -> holders.add(new SubscriptionHolder(clientId, subscriptions.build())));
        return holders.build();
    }

    /**
     * "+" matches one level, "#" the parent level and all below it; a filter that starts with a
     * wildcard does not match a topic that starts with "$".
     */
    private static boolean matches(final String filter, final String topic) {
        final String[] filterLevels = filter.split("/", -1);
        final String[] topicLevels = topic.split("/", -1);
        if (topic.startsWith("$") && (filterLevels[0].equals("+") || filterLevels[0].equals("#"))) {
            return false;
        }
        for (int i = 0; i < filterLevels.length; i++) {
            if (filterLevels[i].equals("#")) {
                return true;
            }
            if (i == topicLevels.length || !(filterLevels[i].equals("+") || filterLevels[i].equals(topicLevels[i]))) {
                return false;
            }
        }
        return filterLevels.length == topicLevels.length;
    }

    /**
     * A client's subscription to one filter, in its shared group or (null) not shared.
     */
    private record Subscriber(String clientId, @Nullable String sharedGroup) {
    }

    /**
     * A retained message with the time it was published.
     */
    private record Retained(long timestamp, RetainedMessage message) {
    }
}
