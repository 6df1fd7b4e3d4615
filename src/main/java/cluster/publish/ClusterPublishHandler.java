/*
 * Handles a publish forwarded by another node for one client, using the request's topic value as
 * the client id and queuing the work under that id on the topic tree manager. A cache keyed by
 * client id and message id deduplicates each message. A request is refused with NOT_RESPONSIBLE
 * when another node owns the client and answered NOT_CONNECTED when it is not queued; otherwise
 * the message is rebuilt and handed to the subscription reader. The cache holds IN_PROGRESS while
 * delivery runs and the final handle afterwards, so a repeated request is answered from it without
 * a second publish.
 */
package cluster.publish;

import annotation.NotNull;

import app.publish.ClusterPublishRequest;

import app.request.RequestReceiver;

import consumer.ConsumerTopic;

import config.ConfigReader;

import metrics.CacheMetricSet;
import metrics.MetricNames;
import metrics.Metrics;

import queue.ClientSubscriptionReader;

import client.model.ClientSession;
import session.ClientSessions;
import store.ClientService;

import ids.MessageIdPool;

import message.Message;

import messages.MessageBuilder;

import mqtt.message.Qos;

import events.EventSource;

import delivery.ClientHandle;

import config.ClusterConfiguration;

import cluster.ClusterConfig;

import qualifier.ClusterConfigQualifier;

import response.ResponseListener;

import response.ResponseStatus;

import topic.TopicTreeFactory;

import topic.TopicTreeManager;

import clientstate.Subscription;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ClusterPublishHandler implements RequestReceiver<ClusterPublishRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterPublishHandler.class);
    private final ClientService subscriptionStore;
    private final ClientSessions sessions;
    private final ClientSubscriptionReader publishService;
    private final EventSource messageStore;
    private final Metrics metrics;
    private final TopicTreeManager taskExecutor;
    private final TopicTreeFactory clientExecutors;
    private final MessageIdPool messageIdGenerator;
    private final ClusterConfig ownerResolver;
    private final ClusterConfiguration localNodeId;

    /**
     * Maps clientId_messageId to the last known handle; hit statistics are exported under
     * publish-deduplication.
     */
    @VisibleForTesting
    final Cache<String, ClientHandle> publishIdCache;

    /**
     * Incremented only for retained publishes to consumer# clients whose parsed name is non-empty.
     */
    private Counter publishCounter;

    @Inject
    ClusterPublishHandler(@NotNull final ClientService subscriptionStore,
                          @NotNull final ClientSessions sessions,
                          @NotNull final ClientSubscriptionReader publishService,
                          final ConfigReader configReader,
                          final MetricRegistry metricRegistry,
                          @NotNull final EventSource messageStore,
                          @NotNull final Metrics metrics,
                          final TopicTreeFactory clientExecutors,
                          @NotNull final MessageIdPool messageIdGenerator,
                          @ClusterConfigQualifier @NotNull final ClusterConfig ownerResolver,
                          @NotNull final ClusterConfiguration localNodeId) {

        this.subscriptionStore = subscriptionStore;
        this.sessions = sessions;
        this.publishService = publishService;

        // Cache settings come from configuration: expiry after a number of seconds without access,
        // a maximum entry count, and a concurrency level equal to the cluster thread pool maximum.
        this.publishIdCache = CacheBuilder.newBuilder()
                .expireAfterAccess(configReader.getInt("cluster.publish_id_cache.duration"), TimeUnit.SECONDS)
                .maximumSize(configReader.getLong("cluster.publish_id_cache.size"))
                .recordStats()
                .concurrencyLevel(configReader.getInt("cluster.thread-pool.size.maximum"))
                .build();

        this.messageStore = messageStore;
        this.metrics = metrics;
        // The topic tree manager taken from the factory runs the tasks; the factory itself is kept
        // so callback executors can be picked per client id.
        this.taskExecutor = clientExecutors.getTopicTreeManager();
        this.clientExecutors = clientExecutors;
        this.messageIdGenerator = messageIdGenerator;
        this.ownerResolver = ownerResolver;
        this.localNodeId = localNodeId;

        this.publishCounter = metricRegistry.counter(MetricNames.INCOMING_CONSUMER_MESSAGES.getName());
        metricRegistry.registerAll(CacheMetricSet.create(publishIdCache, "publish-deduplication"));
    }

    @Override
    public void receive(@NotNull final ClusterPublishRequest request,
                        @NotNull final ResponseListener response,
                        @NotNull final String source) {
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(source, "Sender must not be null");

        // The task is submitted under the client id, and the delivery callback later runs on the
        // executor chosen for that same id.
        taskExecutor.submit(request.getTopic(), new TopicTreeFactory.TreeTask<Void>() {
            @NotNull
            @Override
            public Void doTask(final int correlationId, @NotNull final ImmutableList<Integer> clientExecutorCoreIds, final int taskExecutorNumber) {
                try {
                    logger.trace("Received cluster PUBLISH for client '{}' from node {}.", request.getTopic(), source);
                    processPublish(request, response);
                } catch (Exception e) {
                    logger.error("Exception in cluster publish request handling ", e);
                    response.respondOk(ClientHandle.FAILED);
                }
                return null;
            }
        });
    }

    private void processPublish(@NotNull final ClusterPublishRequest request, @NotNull final ResponseListener response) {
        final String clientId = request.getTopic();
        final Message message = request.getSource();

        final String deduplicationKey = clientId + "_" + message.getMessageId();
        final ClientHandle cachedStatus = publishIdCache.getIfPresent(deduplicationKey);
        // A cached handle, IN_PROGRESS included, is replayed unless the request is no-local; a
        // no-local request always takes the full path.
        if ((cachedStatus != null) && !request.isNoLocal()) {
            response.respondOk(cachedStatus);
            metrics.deduplicationMeter().mark();
            return;
        }

        final String owner = ownerResolver.getOwner(clientId);
        // When another node owns the client, the key is dropped from the cache so no stale answer
        // stays here.
        if (!owner.equals(localNodeId.getNodeId())) {
            response.respond(ResponseStatus.NOT_RESPONSIBLE);
            publishIdCache.invalidate(deduplicationKey);
            return;
        }

        // IN_PROGRESS is stored before delivery starts, so a duplicate arriving meanwhile gets
        // IN_PROGRESS instead of causing a second publish.
        publishIdCache.put(deduplicationKey, ClientHandle.IN_PROGRESS);

        // Retained requests skip the subscription and connection checks and are delivered at once.
        if (request.isRetain()) {
            deliverPublish(request, message, deduplicationKey, response);
            return;
        }

        // The effective QoS is the lower of the batch size and the message QoS; for example, batch
        // size 1 with QoS 2 gives 1.
        final int qos = Math.min(request.getBatchSize(), message.getQos().getValue());
        final boolean sharedClient;
        final Subscription subscription = subscriptionStore.getSubscription(clientId);
        sharedClient = (subscription != null) && subscription.isShared();

        // QoS 0 without a shared subscription to a client that is not connected, or no subscription
        // at all: answer NOT_CONNECTED
        final ClientSession session = sessions.get(clientId);
        // The && binds tighter than ||. A missing subscription is therefore answered NOT_CONNECTED
        // at any QoS, while QoS 1 to a disconnected, non-shared, subscribed client is still
        // delivered.
        if ((qos == 0) && !sharedClient && (session == null || !session.isConnected()) || (subscription == null)) {
            // A dropped QoS 0 event is recorded only when a subscription exists.
            if (subscription != null) {
                messageStore.qos0Dropped(clientId, message.getTopic());
            }
            sendNotConnected(deduplicationKey, response);
            return;
        }

        deliverPublish(request, message, deduplicationKey, response);

    }

    @NotNull
    private Message buildPublish(@NotNull final ClusterPublishRequest request) {
        // A fresh message id is drawn from the pool using the original message's timestamp.
        final long messageId = messageIdGenerator.next(request.getSource().getTimestamp(), 1L);
        final Message message = request.getSource();
        final MessageBuilder.Builder builder =
                new MessageBuilder.Builder()
                        .withMessage(message)
                        .withMessageId(messageId)
                        .withIdGenerator(messageIdGenerator)
                        .withRetain(message.isRetain() && request.isOrdered())
                        .withSubscriptionIds(request.getSubscriptionIds());
        // Same reduction as in processPublish; for example, QoS 2 with batch size 0 gives QoS 0,
        // which also sets the QoS value to 0.
        final int qos = Math.min(message.getQos().getValue(), request.getBatchSize());
        builder.withQos(Qos.fromValue(qos));
        if (qos == 0) {
            builder.withQosValue(0);
        }
        return builder.build();
    }

    private void deliverPublish(@NotNull final ClusterPublishRequest request,
                                @NotNull final Message message,
                                @NotNull final String deduplicationKey,
                                @NotNull final ResponseListener response) {

        final String clientId = request.getTopic();
        final ListenableFuture<Void> publishFuture = publishService.publish(clientId, request.isRetain(), buildPublish(request));

        Futures.addCallback(publishFuture, new FutureCallback<Void>() {

            @Override
            public void onSuccess(final Void result) {
                // Only retained publishes to ids starting with consumer# whose parsed name is
                // non-empty count toward the global counter and the per-name incoming counter.
                if (request.isRetain() && clientId.startsWith("consumer#")) {
                    ConsumerTopic.Parts parts = ConsumerTopic.parse(clientId);
                    if (parts.getName().length() > 0) {
                        publishCounter.inc();
                        metrics.registry().counter("com.hivemq.extension.consumer.messages.incoming." + parts.getName() + ".count").inc();
                    }
                }

                // DELIVERED replaces IN_PROGRESS in the cache after the reply, so later duplicates
                // are answered DELIVERED.
                response.respondOk(ClientHandle.DELIVERED);
                publishIdCache.put(deduplicationKey, ClientHandle.DELIVERED);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                response.respond(ResponseStatus.FAILED);
                // Invalidating the key instead of caching the failure lets a resent request try
                // delivery again.
                publishIdCache.invalidate(deduplicationKey);
                messageStore.publishFailed(clientId, request.getSource().getTopic(), request.getBatchSize());
                logger.error("Failed to queue publish for client {} on topic {}", clientId, message.getTopic(), throwable);
            }
        }, clientExecutors.getExecutor(request.getTopic()));
    }

    /**
     * NOT_CONNECTED is sent as an OK reply carrying that handle, and is cached so a duplicate gets
     * the same answer.
     */
    private void sendNotConnected(@NotNull final String deduplicationKey, final ResponseListener response) {
        response.respondOk(ClientHandle.NOT_CONNECTED);
        publishIdCache.put(deduplicationKey, ClientHandle.NOT_CONNECTED);
    }
}
