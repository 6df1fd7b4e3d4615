/*
 * Streams stored state to one client id in rounds. Each round reads a batch from a store together
 * with a cursor pair, sends the batch through the cluster communication service and maps the reply
 * to a RetryDecision. The loop then either completes the caller's future or reads again with the
 * cursor it got back. Separate read methods and callbacks exist for retained buckets, session
 * subscriptions, client sessions, attributes, queue entries and incoming messages held by the
 * cleaner. loadSubscribedRetained is a single round built from a subscription lookup. The schedule
 * methods start each store's background task with a replica count read at call time and discard
 * the task's future.
 */
package persistence.retained;

import annotation.NotNull2;
import annotation.Nullable2;

import attribute.AttributeReplicationBatchedRequest;

import app.topictree.request.ClientSubscriptionsRequest;

import consumer.RetainedConsumer;

import app.request2.QueueReplicateAllRequest;

import app.futures.FutureCallbackFactory;
import app.futures.FutureUtils;
import app.futures.SettableFutureFailureCallback;
import app.futures.ValueCallback;

import app.subscription.SubscriptionRecord;
import app.subscription.SubscriptionStore;

import task.ClusterTask;
import query.RetainedQuery;
import task.RetainedTask;

import request.BucketEntry;
import messaging.QueryFuture;

import app.retry.AllEnded;
import app.retry.RetryDecision;

import session.ClientSessionSubscriptionReplicateAllRequest;
import session.ClientSessionSubscriptionReplicationRequest;

import queue.QueueEntry;
import queue.ClientSubscriptionReader;

import incoming.IncomingMessage;
import cleanup.RetainedCleaner;

import app.incoming.IncomingMessageFlowReplicateAllRequest;

import app.cluster.data.ClientSessionPutCallback;

import mappers.BucketMapper;

import mapping.SubscriptionMapper;

import batching.BatchMapper;

import app.retained.RetainedMessagePutAllRequest;

import app.queue.QueueReplicateAllRequest40;
import app.queue.QueueReplicateAllRequest410;

import app.cluster.session.SessionPutAllCallback;
import app.cluster.session.SessionPutBatchCallback;

import app.cluster.queue.ClientMapper;

import client.request.ClientSessionReplicationRequest;

import app.cluster.transport.ClusterCommunicationService;

import cluster.ClusterConfig;

import qualifier.ClusterConfigQualifier;
import qualifier.QueryExecutorQualifier;

import qualifiers.CallbackQualifier;

import store.RetainedStore;
import store.ClientService;

import clientdata.ClientDataStore;

import limit.LimitProvider;

import config.ConfigLoader;

import config.ConfigReader;

import readers.RetainedReader;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Map;
import java.util.concurrent.Callable;

@LazySingleton
public class RetainedMessagesLoader {

    /**
     * checkVersionAndLoad stops below 4.2.0. RetainedBatchCallback picks one of three request
     * formats around 4.1.0 and 4.1.1.
     */
    private static final String VERSION_4_2_0 = "4.2.0";
    private static final String VERSION_4_1_1 = "4.1.1";
    private static final String VERSION_4_1_0 = "4.1.0";

    @NotNull2
    private final RetainedReader retainedReader;
    @NotNull2
    private final SubscriptionStore subscriptionStore;
    @NotNull2
    private final RetainedStore sessionStore;
    @NotNull2
    private final ClientService sessionSubscriptions;
    @NotNull2
    private final ClientDataStore attributeStore;
    @NotNull2
    private final ClientSubscriptionReader clientSubscriptionReader;
    @NotNull2
    private final ClusterConfig clusterConfig;
    @NotNull2
    private final ClusterCommunicationService dispatcher;
    @NotNull2
    private final LimitProvider limitProvider;
    @NotNull2
    private final ConfigLoader configLoader;
    @NotNull2
    private final ListeningExecutorService callbackExecutor;
    /**
     * Read through getInt for the two persistence keys in loadRetainedMessages; elsewhere it is
     * handed whole to the Pair constructors.
     */
    @NotNull2
    private final ConfigReader bucketStatistics;
    /**
     * Answers version questions by client id: a comparison against a fixed version, and the node's
     * version string.
     */
    @NotNull2
    private final ClusterService versionChecker;
    @NotNull2
    private final RetainedCleaner retainedCleaner;
    /**
     * Runs only the blocking subscription lookup in loadSubscribedRetained; every callback in this
     * class runs on callbackExecutor.
     */
    @NotNull2
    private final ListeningExecutorService queryExecutor;

    @Inject
    RetainedMessagesLoader(
            @NotNull2 final RetainedReader retainedReader,
            @NotNull2 final RetainedStore sessionStore,
            @NotNull2 final ClientService sessionSubscriptions,
            @NotNull2 final SubscriptionStore subscriptionStore,
            @NotNull2 final ClientDataStore attributeStore,
            @NotNull2 final ClientSubscriptionReader clientSubscriptionReader,
            @ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
            @NotNull2 final ClusterCommunicationService dispatcher,
            @NotNull2 final LimitProvider limitProvider,
            @NotNull2 final ConfigLoader configLoader,
            @CallbackQualifier @NotNull2 final ListeningExecutorService callbackExecutor,
            @NotNull2 final ConfigReader bucketStatistics,
            @NotNull2 final ClusterService versionChecker,
            @NotNull2 final RetainedCleaner retainedCleaner,
            @QueryExecutorQualifier @NotNull2 final ListeningExecutorService queryExecutor) {

        this.retainedReader = retainedReader;
        this.subscriptionStore = subscriptionStore;
        this.sessionStore = sessionStore;
        this.sessionSubscriptions = sessionSubscriptions;
        this.attributeStore = attributeStore;
        this.clientSubscriptionReader = clientSubscriptionReader;
        this.clusterConfig = clusterConfig;
        this.dispatcher = dispatcher;
        this.limitProvider = limitProvider;
        this.configLoader = configLoader;
        this.callbackExecutor = callbackExecutor;
        this.bucketStatistics = bucketStatistics;
        this.versionChecker = versionChecker;
        this.retainedCleaner = retainedCleaner;
        this.queryExecutor = queryExecutor;
    }

    @NotNull2
    public ListenableFuture<RetryDecision> loadRetainedMessages(@NotNull2 final String clientId, @NotNull2 final RetainedQuery retainedQuery) {

        // Throwable is caught so that even an error during setup reaches the caller as an already
        // failed future rather than being thrown.
        try {
            final SettableFuture<RetryDecision> future = SettableFuture.create();
            // The first cursor is built from the configured bucket count and the batched read
            // count. Later rounds reuse the pair returned by the previous read.
            final Pair<ImmutableSet<BucketEntry>> pair =
                    new Pair<>(bucketStatistics.getInt("persistence.bucket.count"), bucketStatistics.getInt("persistence.retained.batched.read.count"));
            readRetainedBuckets(clientId, retainedQuery, future, pair);
            return future;
        } catch (final Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * One round of the bucket loop. readNext yields the next batch with an advanced cursor, and
     * BucketCountCallback either finishes the future or calls back here with that returned cursor.
     * A synchronous throw from readNext or addCallback fails the caller's future directly.
     */
    private void readRetainedBuckets(@NotNull2 final String clientId, @NotNull2 final RetainedQuery retainedQuery,
                                     @NotNull2 final SettableFuture<RetryDecision> future, @NotNull2 final Pair<ImmutableSet<BucketEntry>> pair) {
        try {
            final ListenableFuture<Pair<ImmutableSet<BucketEntry>>> buckets = retainedReader.readNext(retainedQuery, pair);
            Futures.addCallback(buckets, new BucketCountCallback(clientId, future, dispatcher, this, retainedQuery,
                    callbackExecutor), callbackExecutor);
        } catch (final Throwable throwable) {
            future.setException(throwable);
        }
    }

    /**
     * The task's future is discarded, so a failing task is not reported to the caller of this
     * method.
     */
    public void scheduleRetainedLoad() {
        FutureUtils.ignoreResult(retainedReader.runTask(createRetainedTask(configLoader.getConfig().getReplicaCount())));
    }

    /**
     * A single round rather than a loop. The subscriptions for the query are looked up on
     * queryExecutor and wrapped in one request sent to the client. The reply, mapped by
     * RetainedConsumer, becomes the result.
     */
    @NotNull2
    public ListenableFuture<RetryDecision> loadSubscribedRetained(@NotNull2 final String clientId,
                                                                  @NotNull2 final RetainedQuery retainedQuery) {

        try {

            final SettableFuture result = SettableFuture.create();

            Futures.addCallback(queryExecutor.submit(new Callable<ImmutableSet<SubscriptionRecord>>() {
                @NotNull2
                @Override
                public ImmutableSet<SubscriptionRecord> call() {
                    return subscriptionStore.getSubscriptions(retainedQuery);
                }
            }), new FutureCallback<ImmutableSet<SubscriptionRecord>>() {

                @Override
                public void onSuccess(@Nullable2 final ImmutableSet<SubscriptionRecord> subscriptions) {
                    try {
                        final ClientSubscriptionsRequest subscriptionList = new ClientSubscriptionsRequest(subscriptions);
                        final QueryFuture<RetryDecision, ClientSubscriptionsRequest> retainedQueryFuture =
                                dispatcher.openQueueOn(subscriptionList, clientId,
                                        RetryDecision.class, callbackExecutor);

                        final ListenableFuture<RetryDecision> subscribedRetained =
                                retainedQueryFuture.transform(new RetainedConsumer(RetainedMessagesLoader.this, retainedQuery),
                                        callbackExecutor);
                        // setFuture makes result follow the transformed reply, including its
                        // failure or cancellation.
                        result.setFuture(subscribedRetained);
                    } catch (final Exception e) {
                        result.setException(e);
                    }
                }

                @Override
                public void onFailure(@NotNull2 final Throwable throwable) {
                    result.setException(throwable);
                }
            }, callbackExecutor);
            return result;
        } catch (final Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    public void scheduleSubscriptionLoad() {
        subscriptionStore.runTask(createRetainedTask(configLoader.getConfig().getReplicaCount()));
    }

    /**
     * Same batch loop as loadRetainedMessages, for client session subscription batches read
     * through sessionSubscriptions.
     */
    @NotNull2
    public ListenableFuture<RetryDecision> loadRetainedBatches(@NotNull2 final String clientId, @NotNull2 final RetainedQuery retainedQuery) {
        try {
            final SettableFuture<RetryDecision> future = SettableFuture.create();
            // This cursor is built from the ConfigReader as a whole, whereas the bucket loop
            // passes two integers read from it.
            final Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> pair =
                    new Pair<>(bucketStatistics);
            readBatches(clientId, retainedQuery, future, pair);
            return future;
        } catch (final Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    private void readBatches(
            @NotNull2 final String clientId,
            @NotNull2 final RetainedQuery retainedQuery,
            @NotNull2 final SettableFuture<RetryDecision> future,
            @NotNull2 final Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> pair) {

        // Mirrors readRetainedBuckets. BucketReadCallback loops back here with the cursor it
        // received.
        try {
            final ListenableFuture<Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> batch = sessionSubscriptions.readNext(retainedQuery,
                    pair);
            Futures.addCallback(batch, new BucketReadCallback(clientId, future, dispatcher, this, retainedQuery, callbackExecutor),
                    callbackExecutor);
        } catch (final Throwable throwable) {
            future.setException(throwable);
        }
    }

    /**
     * Uses ClusterTask, which also receives the limit provider, whereas createRetainedTask builds
     * a RetainedTask without it.
     */
    public void scheduleBatchLoad() {

        final int count = configLoader.getConfig().getReplicaCount();
        final ClusterTask clusterTask = new ClusterTask(dispatcher, clusterConfig, count, limitProvider);
        FutureUtils.ignoreResult(sessionSubscriptions.runTask(clusterTask));
    }

    @NotNull2
    public ListenableFuture<RetryDecision> loadRetainedClients(@NotNull2 final String clientId, @NotNull2 final RetainedQuery retainedQuery) {

        try {
            final SettableFuture<RetryDecision> future = SettableFuture.create();
            final Pair<ImmutableSet<ClientSessionReplicationRequest>> pair =
                    new Pair<>(bucketStatistics);
            readClients(clientId, retainedQuery, future, pair);
            return future;
        } catch (final Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Public, unlike readRetainedBuckets and readBatches. ClientBatchCallback is handed this
     * loader together with the same future.
     */
    public void readClients(@NotNull2 final String clientId, @NotNull2 final RetainedQuery retainedQuery,
                            @NotNull2 final SettableFuture<RetryDecision> future,
                            @NotNull2 final Pair<ImmutableSet<ClientSessionReplicationRequest>> pair) {

        try {
            final ListenableFuture<Pair<ImmutableSet<ClientSessionReplicationRequest>>> clients = sessionStore.readNext(retainedQuery, pair);
            Futures.addCallback(clients, new ClientBatchCallback(clientId, retainedQuery, future, dispatcher, this,
                    callbackExecutor), callbackExecutor);
        } catch (final Throwable throwable) {
            future.setException(throwable);
        }

    }

    public void scheduleClientLoad() {

        // Same task construction as scheduleBatchLoad, but run on the RetainedStore held in
        // sessionStore.
        final int count = configLoader.getConfig().getReplicaCount();
        final ClusterTask clusterTask = new ClusterTask(dispatcher, clusterConfig, count, limitProvider);
        FutureUtils.ignoreResult(sessionStore.runTask(clusterTask));
    }

    @NotNull2
    public ListenableFuture<RetryDecision> loadRetainedSubscriptions(@NotNull2 final String clientId,
                                                                     @NotNull2 final RetainedQuery retainedQuery) {

        try {
            final SettableFuture<RetryDecision> future = SettableFuture.create();
            final Pair<AttributeReplicationBatchedRequest> pair =
                    new Pair<>(bucketStatistics);
            readSubscriptions(clientId, retainedQuery, future, pair);
            return future;
        } catch (final Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Here the cursor carries a single AttributeReplicationBatchedRequest rather than a set.
     * SubscriptionMapper receives this loader and the caller's future.
     */
    public void readSubscriptions(
            @NotNull2 final String clientId,
            @NotNull2 final RetainedQuery retainedQuery,
            @NotNull2 final SettableFuture<RetryDecision> future,
            @NotNull2 final Pair<AttributeReplicationBatchedRequest> pair) {
        try {
            final ListenableFuture<Pair<AttributeReplicationBatchedRequest>> subscriptions =
                    attributeStore.readNext(retainedQuery, pair);
            Futures.addCallback(subscriptions, new SubscriptionMapper(clientId, retainedQuery, future, dispatcher,
                    this, callbackExecutor), callbackExecutor);
        } catch (final Throwable throwable) {
            future.setException(throwable);
        }
    }

    /**
     * Builds a RetainedTask directly with the same three arguments that createRetainedTask would
     * use.
     */
    public void scheduleSubscriptionWork() {

        final int count = configLoader.getConfig().getReplicaCount();
        final RetainedTask clusterTask = new RetainedTask(dispatcher, clusterConfig, count);
        FutureUtils.ignoreResult(attributeStore.runTask(clusterTask));
    }

    @NotNull2
    public ListenableFuture<RetryDecision> loadRetainedTopics(@NotNull2 final String clientId, @NotNull2 final RetainedQuery retainedQuery) {

        try {
            final SettableFuture<RetryDecision> future = SettableFuture.create();
            final Pair<ImmutableSet<QueueEntry>> pair =
                    new Pair<>(bucketStatistics);
            readTopics(clientId, retainedQuery, future, pair);
            return future;
        } catch (final Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    public void readTopics(
            @NotNull2 final String clientId,
            @NotNull2 final RetainedQuery retainedQuery,
            @NotNull2 final SettableFuture<RetryDecision> future,
            @NotNull2 final Pair<ImmutableSet<QueueEntry>> pair) {

        try {
            // RetainedBatchCallback also gets this node's id, used to flag the entries this node
            // owns, plus the cluster config and version checker used to choose the request format.
            final ListenableFuture<Pair<ImmutableSet<QueueEntry>>> topics = clientSubscriptionReader.readNext(retainedQuery, pair);
            Futures.addCallback(topics,
                    new RetainedBatchCallback(clientId, dispatcher.getNodeId(), retainedQuery, future, dispatcher, this,
                            callbackExecutor, clusterConfig, versionChecker), callbackExecutor);
        } catch (final Throwable throwable) {
            future.setException(throwable);
        }
    }

    public void scheduleTopicLoad() {

        FutureUtils.ignoreResult(clientSubscriptionReader.runTask(createRetainedTask(configLoader.getConfig().getReplicaCount())));
    }

    /**
     * Takes no query, because the cleaner's readNext is keyed by client id only. Every round
     * starts with a version check in checkVersionAndLoad.
     */
    @NotNull2
    public ListenableFuture<RetryDecision> loadRetained(@NotNull2 final String clientId) {

        try {
            final SettableFuture<RetryDecision> future = SettableFuture.create();
            final Pair<ImmutableSet<IncomingMessage>> pair =
                    new Pair<>(bucketStatistics);
            checkVersionAndLoad(clientId, future, pair);
            return future;
        } catch (final Throwable throwable) {
            return Futures.immediateFailedFuture(throwable);
        }
    }

    /**
     * Each round first compares the client's version with 4.2.0. A negative result completes the
     * future with STOP and reads nothing. Zero or positive reads the next cleaner batch for
     * NextBatchCallback, which loops back here.
     */
    public void checkVersionAndLoad(
            @NotNull2 final String clientId,
            @NotNull2 final SettableFuture<RetryDecision> future,
            @NotNull2 final Pair<ImmutableSet<IncomingMessage>> pair) {

        try {
            Futures.addCallback(versionChecker.compareVersion(clientId, VERSION_4_2_0, callbackExecutor),
                    new FutureCallback<Integer>() {

                        @Override
                        public void onSuccess(@NotNull2 final Integer compared) {

                            if (compared < 0) {
                                future.set(RetryDecision.STOP);
                            } else {

                                Futures.addCallback(retainedCleaner.readNext(pair, clientId),
                                        new NextBatchCallback(clientId, future, dispatcher, RetainedMessagesLoader.this, callbackExecutor), callbackExecutor);
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // A failed version lookup fails the caller's future, and no batch is
                            // read.
                            future.setException(throwable);
                        }
                    }, callbackExecutor);
        } catch (final Throwable throwable) {
            future.setException(throwable);
        }

    }

    public void scheduleCleanup() {
        // Runs the cleaner's task without any replica count and discards its future.
        FutureUtils.ignoreResult(retainedCleaner.runTask());
    }

    /**
     * The replica count is read at scheduling time.
     */
    @NotNull2
    private RetainedTask createRetainedTask(final int count) {
        // Each call builds a new task, so every schedule call picks up the current replica count.
        return new RetainedTask(dispatcher, clusterConfig, count);
    }

    /**
     * Static nested class, so it reaches the loader only through its explicit field. It handles
     * one bucket batch per round.
     */
    private static class BucketCountCallback implements FutureCallback<Pair<ImmutableSet<BucketEntry>>> {

        @NotNull2
        private final String clientId;
        @NotNull2
        private final SettableFuture<RetryDecision> future;
        @NotNull2
        private final ClusterCommunicationService dispatcher;
        @NotNull2
        private final RetainedMessagesLoader loader;
        @NotNull2
        private final RetainedQuery query;
        @NotNull2
        private final ListeningExecutorService executor;

        BucketCountCallback(
                @NotNull2 final String clientId, @NotNull2 final SettableFuture<RetryDecision> future,
                @NotNull2 final ClusterCommunicationService dispatcher, @NotNull2 final RetainedMessagesLoader loader,
                @NotNull2 final RetainedQuery query, @NotNull2 final ListeningExecutorService executor) {

            this.clientId = clientId;
            this.future = future;
            this.dispatcher = dispatcher;
            this.loader = loader;
            this.query = query;
            this.executor = executor;
        }

        /**
         * Sends the batch as a RetainedMessagePutAllRequest to the client and maps the reply with
         * BucketMapper. It then either finishes or waits for the reply to decide whether to stop
         * or start another round.
         */
        public void handleClients(Pair<ImmutableSet<BucketEntry>> pair) {

            // Raw Map, used only by AllEnded, whose answer decides whether this is the last round.
            final Map timestamps = pair.getProgress();
            final ImmutableSet<BucketEntry> retainedEntries = pair.getItems();
            RetainedMessagePutAllRequest retainedPayloads = new RetainedMessagePutAllRequest(retainedEntries);
            QueryFuture<RetryDecision, RetainedMessagePutAllRequest> clientSets =
                    dispatcher.openQueueOn(retainedPayloads, clientId, RetryDecision.class, executor);
            final ListenableFuture<RetryDecision> submitted =
                    clientSets.transform(new BucketMapper(
                            loader, query), executor);

            // Progress is checked before the reply arrives. On the last round the caller's future
            // simply follows this reply instead of waiting in another callback.
            if (AllEnded.allEnded(timestamps)) {
                future.setFuture(submitted);
            } else {
                Futures.addCallback(submitted, new FutureCallback<RetryDecision>() {
                    @Override
                    public void onSuccess(@Nullable2 final RetryDecision retryDecision) {

                        // A null decision or anything other than STOP continues with the next
                        // read. STOP completes the caller's future with null, not STOP. So an
                        // early stop yields null, while a finished run yields the last mapped
                        // decision.
                        if (retryDecision != null && retryDecision.equals(RetryDecision.STOP)) {
                            future.set(null);
                        } else {
                            // The next round starts from a callback scheduled on the executor, so
                            // a long stream does not deepen the call stack.
                            loader.readRetainedBuckets(clientId, query, future, pair);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        future.setException(throwable);
                    }
                }, executor);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            future.setException(throwable);
        }

        @Override
        public void onSuccess(final Pair<ImmutableSet<BucketEntry>> bucketEntries) {
            handleClients(bucketEntries);
        }
    }

    /**
     * Same round logic as BucketCountCallback, for session subscription replication requests.
     * Replies are mapped by BatchMapper, and the loop continues through readBatches.
     */
    private static class BucketReadCallback implements FutureCallback<Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>>> {

        @NotNull2
        private final String clientId;
        @NotNull2
        private final SettableFuture<RetryDecision> future;
        @NotNull2
        private final ClusterCommunicationService dispatcher;
        @NotNull2
        private final RetainedMessagesLoader loader;
        @NotNull2
        private final RetainedQuery query;
        @NotNull2
        private final ListeningExecutorService executor;

        BucketReadCallback(
                @NotNull2 final String clientId, @NotNull2 final SettableFuture<RetryDecision> future,
                @NotNull2 final ClusterCommunicationService dispatcher, @NotNull2 final RetainedMessagesLoader loader,
                @NotNull2 final RetainedQuery query, @NotNull2 final ListeningExecutorService executor) {

            this.clientId = clientId;
            this.future = future;
            this.dispatcher = dispatcher;
            this.loader = loader;
            this.query = query;
            this.executor = executor;
        }

        public void handleBatchEntries(final Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> pair) {
            final Map timestamps = pair.getProgress();
            final ImmutableSet<ClientSessionSubscriptionReplicationRequest> payloadSets = pair.getItems();
            ClientSessionSubscriptionReplicateAllRequest payloads = new ClientSessionSubscriptionReplicateAllRequest(payloadSets);
            QueryFuture<RetryDecision, ClientSessionSubscriptionReplicateAllRequest> stringPayloads =
                    dispatcher.openQueueOn(payloads, clientId, RetryDecision.class, executor);
            final ListenableFuture<RetryDecision> submitted =
                    stringPayloads.transform(new BatchMapper(
                            loader, query), executor);

            // On the last round the caller's future follows the BatchMapper result directly.
            if (AllEnded.allEnded(timestamps)) {
                future.setFuture(submitted);
            } else {
                Futures.addCallback(submitted, new FutureCallback<RetryDecision>() {
                    @Override
                    public void onSuccess(@Nullable2 final RetryDecision retryDecision) {

                        if (retryDecision != null && retryDecision.equals(RetryDecision.STOP)) {
                            future.set(null);
                        } else {
                            // Passes the cursor returned by this round's read, not the one the
                            // caller started with.
                            loader.readBatches(clientId, query, future, pair);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull2 final Throwable throwable) {
                        future.setException(throwable);
                    }
                }, executor);
            }
        }

        @Override
        public void onFailure(@NotNull2 final Throwable throwable) {
            future.setException(throwable);
        }

        @Override
        public void onSuccess(final Pair<ImmutableSet<ClientSessionSubscriptionReplicationRequest>> resultPair) {
            handleBatchEntries(resultPair);
        }
    }

    // marks entries owned by this node, then picks the request format by the target node's version
    private class RetainedBatchCallback implements FutureCallback<Pair<ImmutableSet<QueueEntry>>> {

        @NotNull2
        private final String clientId;
        @NotNull2
        private final String nodeId;
        @NotNull2
        private final RetainedQuery query;
        @NotNull2
        private final SettableFuture<RetryDecision> future;
        @NotNull2
        private final ClusterCommunicationService dispatcher;
        @NotNull2
        private final RetainedMessagesLoader loader;
        @NotNull2
        private final ListeningExecutorService executor;
        @NotNull2
        private final ClusterConfig clusterConfig;
        @NotNull2
        private final ClusterService versionChecker;

        RetainedBatchCallback(
                @NotNull2 final String clientId, @NotNull2 final String nodeId, @NotNull2 final RetainedQuery query, @NotNull2 final SettableFuture<RetryDecision> future,
                @NotNull2 final ClusterCommunicationService dispatcher, @NotNull2 final RetainedMessagesLoader loader, @NotNull2 final ListeningExecutorService executor,
                @NotNull2 final ClusterConfig clusterConfig, @NotNull2 final ClusterService versionChecker) {

            this.clientId = clientId;
            this.nodeId = nodeId;
            this.query = query;
            this.future = future;
            this.dispatcher = dispatcher;
            this.loader = loader;
            this.executor = executor;
            this.clusterConfig = clusterConfig;
            this.versionChecker = versionChecker;
        }

        /**
         * Ownership flags are set on the entries before the node version is fetched, so every
         * request built afterwards is built from already flagged entries.
         */
        public void handleTopics(final Pair<ImmutableSet<QueueEntry>> pair) {

            final Map timestamps = pair.getProgress();
            final ImmutableSet<QueueEntry> queueEntries = pair.getItems();
            for (QueueEntry retained : queueEntries) {
                // A null owner marks the entry non-local rather than failing; otherwise the entry
                // is local only when the owner equals this node's id.
                final String owner = clusterConfig.getNodeFor(retained.getKey(), false);
                retained.setLocal((owner != null) && owner.equals(nodeId));
            }
            // The version is looked up by client id. Both this callback and the inner reply
            // callback route failures into the caller's future through
            // SettableFutureFailureCallback.
            Futures.addCallback(versionChecker.getNodeVersion(clientId), FutureCallbackFactory.forValue((ValueCallback<String>) version -> {

                // Built in every branch because the two older request types are constructed from
                // it.
                final QueueReplicateAllRequest newQueueEntries = new QueueReplicateAllRequest(queueEntries);

                final ListenableFuture<RetryDecision> submitted;

                // A version comparing below 4.1.0 gets the 40 request with SessionPutAllCallback.
                // One comparing equal to 4.1.0 is not below it but is at most 4.1.1, so it gets
                // the 410 request with SessionPutBatchCallback. Only versions comparing above
                // 4.1.1 get the plain request mapped by ClientMapper.
                if (versionChecker.compareVersions(version, VERSION_4_1_0) < 0) {

                    final QueueReplicateAllRequest40 queueEntries40 = new QueueReplicateAllRequest40(newQueueEntries);
                    QueryFuture<RetryDecision, QueueReplicateAllRequest40> clients = dispatcher.openQueueOn(queueEntries40,
                            clientId, RetryDecision.class, executor);
                    submitted = clients.transform(new SessionPutAllCallback(loader, query), executor);
                } else if (versionChecker.compareVersions(version, VERSION_4_1_1) <= 0) {

                    final QueueReplicateAllRequest410 queueEntries410 = new QueueReplicateAllRequest410(newQueueEntries);
                    QueryFuture<RetryDecision, QueueReplicateAllRequest410> clients = dispatcher.openQueueOn(queueEntries410,
                            clientId, RetryDecision.class, executor);
                    submitted = clients.transform(new SessionPutBatchCallback(loader, query), executor);
                } else {
                    QueryFuture<RetryDecision, QueueReplicateAllRequest> clientSets = dispatcher.openQueueOn(newQueueEntries, clientId, RetryDecision.class,
                            executor);
                    submitted = clientSets.transform(new ClientMapper(loader, query), executor);
                }

                // Same finish-or-loop rule as the static callbacks, with readTopics as the next
                // round.
                if (AllEnded.allEnded(timestamps)) {
                    future.setFuture(submitted);
                } else {
                    Futures.addCallback(submitted, FutureCallbackFactory.forValue((ValueCallback<RetryDecision>) retryDecision -> {

                        if (retryDecision != null && retryDecision.equals(RetryDecision.STOP)) {
                            future.set(null);
                        } else {
                            loader.readTopics(clientId, query, future, pair);
                        }
                    }).withFailure(new SettableFutureFailureCallback(future)), executor);
                }
            }).withFailure(new SettableFutureFailureCallback(future)), executor);
        }

        @Override
        public void onFailure(@NotNull2 final Throwable e) {
            future.setException(e);
        }

        @Override
        public void onSuccess(final Pair<ImmutableSet<QueueEntry>> p) {
            handleTopics(p);
        }
    }

    /**
     * Loops through checkVersionAndLoad rather than a plain read, so the 4.2.0 comparison is
     * repeated before every batch.
     */
    private class NextBatchCallback implements FutureCallback<Pair<ImmutableSet<IncomingMessage>>> {
        @NotNull2
        private final String clientId;
        @NotNull2
        private final SettableFuture<RetryDecision> future;
        @NotNull2
        private final ClusterCommunicationService dispatcher;
        @NotNull2
        private final RetainedMessagesLoader loader;
        @NotNull2
        private final ListeningExecutorService executor;

        NextBatchCallback(
                @NotNull2 final String clientId, @NotNull2 final SettableFuture<RetryDecision> future,
                @NotNull2 final ClusterCommunicationService dispatcher, @NotNull2 final RetainedMessagesLoader loader, @NotNull2 final ListeningExecutorService executor) {

            this.clientId = clientId;
            this.future = future;
            this.dispatcher = dispatcher;
            this.loader = loader;
            this.executor = executor;
        }

        public void handleBatches(final Pair<ImmutableSet<IncomingMessage>> pair) {

            final Map timestamps = pair.getProgress();
            // The whole set of incoming messages goes out in one request. Replies are mapped by
            // ClientSessionPutCallback, which gets the loader but no query.
            final IncomingMessageFlowReplicateAllRequest incomingPublishSet = new IncomingMessageFlowReplicateAllRequest(pair.getItems());
            ListenableFuture<RetryDecision> submitted = dispatcher.openQueueOn(incomingPublishSet, clientId, RetryDecision.class, executor).
                    transform(new ClientSessionPutCallback(loader), executor);

            if (AllEnded.allEnded(timestamps)) {
                future.setFuture(submitted);
            } else {
                Futures.addCallback(submitted, FutureCallbackFactory.forValue((ValueCallback<RetryDecision>) retryDecision -> {
                    // STOP ends the load with null, while the version check ends it with STOP, so
                    // callers see different values for the two kinds of early end.
                    if (retryDecision != null && retryDecision.equals(RetryDecision.STOP)) {
                        future.set(null);
                    } else {
                        loader.checkVersionAndLoad(clientId, future, pair);
                    }
                }).withFailure(new SettableFutureFailureCallback(future)), executor);
            }
        }

        @Override
        public void onFailure(@NotNull2 final Throwable e) {
            future.setException(e);
        }

        @Override
        public void onSuccess(final Pair<ImmutableSet<IncomingMessage>> result) {
            handleBatches(result);
        }
    }

}
