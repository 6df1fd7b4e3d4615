/*
 * Splits one client publish into cluster requests. It asks the owner of every key that a matching
 * filter could have for its subscribers, reduces the answers to one entry per client, and sends
 * one batch to each owner. A retained publish is also stored on the owner of its own key, at the
 * same time as delivery. publishRetained runs the reverse path for new subscriptions. Every node
 * request goes through ask, and each continuation runs on the direct executor.
 */
package app.publish;

import app.cluster.transport.ClusterCommunicationService;
import app.futures.FutureUtils;
import app.providers.SubscriptionHolder;
import app.providers.TopicUtils;
import app.retained.RetainedMessageAddRequest;
import app.retained.RetainedMessageGetRequest;
import app.retry.ResponseAwaitingRetry;
import app.services.TopicWrapper;
import app.topictree.request.SubscriberTopicGetRequest;
import app.topictree.request.SubscriberTopicGetResponse;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ConfigReader;
import delivery.ClientHandle;
import extension.consumer.ConsumerRegistry;
import message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import publish.PublishMessage;
import request.Request;
import retained.RetainedMessage;
import topic.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import javax.inject.Inject;

/**
 * Publishes the messages of the clients of this node: it finds the subscribers of the topic on the
 * owners of the topic-tree keys that can match it, picks one member of each shared group, and
 * sends the message to the owner of each subscriber's client id, which queues it for the client.
 * A retained message is also kept by the owner of its topic, and sent to later subscribers.
 */
@LazySingleton
public class PublishService {

    private static final Logger log = LoggerFactory.getLogger(PublishService.class);

    private final ClusterCommunicationService communicationService;
    private final ClusterConfig clusterConfig;
    private final int distributionLevel;
    private final ConsumerRegistry consumers;

    @Inject
    public PublishService(final ClusterCommunicationService communicationService, final ClusterConfig clusterConfig,
                          final ConfigReader configReader, final ConsumerRegistry consumers) {
        this.consumers = consumers;
        this.communicationService = communicationService;
        this.clusterConfig = clusterConfig;
        // Read once at construction; key and collect both cut topics at this many leading levels.
        this.distributionLevel = configReader.getInt("topic-tree.distribution-level");
    }

    /**
     * @return completes once every owner of a subscriber's client id has taken the message.
     */
    public ListenableFuture<Void> publish(final String clientId, final Message published) {
        // Copies the published message but puts a fresh random long after the timestamp, so each
        // call builds a new Message even for identical input.
        final Message message = new Message(published.getTopic(), published.getQos(), published.getPayload(), published.isRetain(),
                published.getTimestamp(), ThreadLocalRandom.current().nextLong(), published.getSubscriptionIds());
        consumers.deliver(message);
        final List<ListenableFuture<SubscriberTopicGetResponse>> found = new ArrayList<>();
        // One lookup per key, all in flight at once; at distribution level 1 the topic a/b yields
        // the keys #, a/#, a, +/# and +, so five requests.
        for (final String key : keys(message.getTopic())) {
            found.add(ask(new SubscriberTopicGetRequest(message.getTopic(), key, null), clusterConfig.getOwner(key),
                    SubscriberTopicGetResponse.class));
        }
        final List<ListenableFuture<?>> retained = new ArrayList<>();
        // Stored on the owner of the topic's own key, which is where publishRetained asks when a
        // filter's key holds no wildcard.
        if (message.isRetain()) {
            retained.add(ask(new RetainedMessageAddRequest(message.getTimestamp(), message.getTopic(),
                    new RetainedMessage(message.getPayload(), message.getQos())), clusterConfig.getOwner(key(message.getTopic())), Void.class));
        }
        // allAsList fails as soon as any lookup fails, so then this function never runs and no
        // batch is sent.
        final ListenableFuture<Void> delivered = Futures.transformAsync(Futures.allAsList(found), answers -> {
            final Map<String, List<PublishMessage>> byOwner = new HashMap<>();
            for (final PublishMessage subscriber : subscribers(answers)) {
                byOwner.computeIfAbsent(clusterConfig.getOwner(subscriber.getTopic()), owner -> new ArrayList<>()).add(subscriber);
            }
            log.debug("Client {} published on {}: {} subscribers.", clientId, message.getTopic(), byOwner.values().stream().mapToInt(List::size).sum());
            final List<ListenableFuture<Map>> sent = new ArrayList<>();
            // One BatchedPublishRequest per owner, however many subscribers it holds.
            byOwner.forEach((owner, subscribers) -> sent.add(ask(new BatchedPublishRequest(message, subscribers), owner, Map.class)));
            // Fails if any batch fails; the Map responses are dropped.
            return Futures.whenAllSucceed(sent).call(() -> null, MoreExecutors.directExecutor());
        }, MoreExecutors.directExecutor());
        // The returned future waits for both the retained store, if any, and delivery, and fails
        // if either fails.
        retained.add(delivered);
        return Futures.whenAllSucceed(retained).call(() -> null, MoreExecutors.directExecutor());
    }

    /**
     * Sends a client that subscribed the retained messages of the topics that its filters match; a
     * shared subscription gets none. A filter whose first segments hold a wildcard is asked of every
     * node.
     */
    public void publishRetained(final String clientId, final List<? extends Account> subscriptions) {
        for (final Account subscription : subscriptions) {
            final String filter = subscription.getTopic();
            if (TopicUtils.sharedGroup(filter) != null) {
                continue;
            }
            final String key = key(filter);
            // At level 1 the filter a/# has key a and goes to one node, while +/x has key + and
            // goes to every node.
            final Set<String> nodes = key.contains("+") || key.contains("#") ? clusterConfig.getNodeIds() : Set.of(clusterConfig.getOwner(key));
            for (final String node : nodes) {
                // Each node answers on its own; a failure only logs a warning and does not stop
                // the others.
                Futures.addCallback(ask(new RetainedMessageGetRequest(filter), node, ImmutableList.class), new FutureCallback<ImmutableList>() {
                    @Override
                    public void onSuccess(final ImmutableList retainedMessages) {
                        for (final Object held : retainedMessages) {
                            final app.messages.PublishMessage retainedMessage = (app.messages.PublishMessage) held;
                            // Re-sent with retain set, the current time instead of the stored one,
                            // and no subscription ids.
                            final Message message = new Message(retainedMessage.getTopic(), retainedMessage.getQos(),
                                    retainedMessage.getPayload(), true, System.currentTimeMillis(),
                                    ThreadLocalRandom.current().nextLong(), ImmutableList.of());
                            // Goes to the owner of the client id with the subscription's QoS; the
                            // future is ignored, so a failed send is not reported.
                            FutureUtils.ignoreResult(ask(new ClusterPublishRequest(message, subscription.getQos().getValue(), clientId,
                                    true, false, false, true, null), clusterConfig.getOwner(clientId), ClientHandle.class));
                        }
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        log.warn("The retained messages of {} could not be read from node {}: {}", filter, node, t.toString());
                    }
                }, MoreExecutors.directExecutor());
            }
        }
    }

    /**
     * @return the topic-tree key of a topic or filter: its first segments.
     */
    private String key(final String topic) {
        return TopicUtils.firstSegments(topic, distributionLevel);
    }

    /**
     * Each client gets the highest QoS of its subscriptions that match; each shared group, one of
     * its members at random.
     */
    private List<PublishMessage> subscribers(final List<SubscriberTopicGetResponse> answers) {
        final Map<String, Integer> clients = new HashMap<>();
        final Map<String, Map<String, Integer>> groups = new HashMap<>();
        for (final SubscriberTopicGetResponse answer : answers) {
            for (final SubscriptionHolder holder : answer.getSubscribers()) {
                for (final TopicWrapper subscription : holder.getSubscriptions()) {
                    // Direct subscriptions go into clients, and shared ones into a per-group map
                    // by client id, so one client can sit in several groups.
                    final Map<String, Integer> qos = subscription.getSharedGroup() == null ? clients
                            : groups.computeIfAbsent(subscription.getSharedGroup(), group -> new HashMap<>());
                    // Keeps the highest QoS when a client matches several filters: QoS 0 on a/+
                    // and 2 on a/b leave 2.
                    qos.merge(holder.getClientId(), subscription.getQos().getValue(), Math::max);
                }
            }
        }
        for (final Map<String, Integer> members : groups.values()) {
            final List<String> ids = new ArrayList<>(members.keySet());
            // A group map is created only just before a merge into it, so it has at least one
            // member and nextInt never gets zero.
            final String chosen = ids.get(ThreadLocalRandom.current().nextInt(ids.size()));
            // A picked member that also subscribes directly keeps one entry at the higher QoS:
            // direct 0 and group 1 give 1.
            clients.merge(chosen, members.get(chosen), Math::max);
        }
        final List<PublishMessage> subscribers = new ArrayList<>();
        clients.forEach((id, qos) -> subscribers.add(new PublishMessage(id, qos, false, ImmutableList.of())));
        return subscribers;
    }

    /**
     * @return the topic-tree keys (a filter's first segments) of every filter that can match the
     *         topic; a topic that starts with '$' matches no filter that starts with a wildcard.
     */
    private Set<String> keys(final String topic) {
        final Set<String> keys = new LinkedHashSet<>();
        collect(topic.split("/", -1), 0, "", keys);
        return keys;
    }

    /**
     * Depth-first: each level adds prefix/# when wildcards are allowed, ends at the topic's end or
     * the distribution level by adding the prefix, and otherwise descends with the literal level
     * and, if allowed, with +. Only level 0 of a $ topic bars wildcards.
     */
    private void collect(final String[] levels, final int level, final String prefix, final Set<String> keys) {
        final String separator = level == 0 ? "" : "/";
        final boolean wildcards = level > 0 || !levels[0].startsWith("$");
        if (wildcards) {
            keys.add(prefix + separator + "#");
        }
        if (level == levels.length || level == distributionLevel) {
            keys.add(prefix);
            return;
        }
        collect(levels, level + 1, prefix + separator + levels[level], keys);
        if (wildcards) {
            collect(levels, level + 1, prefix + separator + "+", keys);
        }
    }

    /**
     * Opens a request queue to the node and wraps its future with ResponseAwaitingRetry for the
     * expected type.
     */
    private <S, Q extends Request> ListenableFuture<S> ask(final Q request, final String node, final Class<S> responseType) {
        return communicationService.openQueue(request, node, responseType).transform(new ResponseAwaitingRetry<>(responseType));
    }
}
