/*
 * Wraps one JGroups channel and its dispatcher for the broker nodes: initialize takes the
 * dispatcher and registers this object for view and channel events, connect joins the cluster, and
 * every send or open method ends in query, which serializes the request and tracks its answer in a
 * ClusterQueryFuture. Multi-node sends fan out to node names taken from the current view and merge
 * the per-node futures. State shared across threads is the channel, dispatcher and connect time,
 * all volatile, plus a latch that holds back view handling until the channel has connected.
 * Closing the channel shuts down the retry executor.
 */
package app.cluster.transport;

import annotation.NotNull;
import annotation.Nullable;
import app.futures.FutureUtils;
import app.retry.FutureRequest;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import config.ConfigLoader;
import messaging.QueryFuture;
import org.jgroups.Address;
import org.jgroups.ChannelListener;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.SuspectedException;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.util.NameCache;
import org.jgroups.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import persistence.NodeJoiner;
import qualifier.ViewChangeExecutor;
import qualifiers.CallbackQualifier;
import request.Request;
import serialization.ObjectCodec;
import util.StringHelper;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Sends requests over the JGroups {@link MessageDispatcher} that the cluster start built: each
 * request to one node is a unicast with its own {@link ClusterQueryFuture}, and a request to several
 * nodes is one such unicast to each, with its own handler from the {@link MessageHandler}: the send
 * methods and sendAndCollect reach every member of the view, this node included, the sendToAll
 * methods the other members. A request to this node itself takes the same path. Requests time out
 * after the request timeout of {@link ConfigLoader} unless the caller names another; retries and
 * timeouts are scheduled on an executor of this service that ends when the channel closes.
 */
@LazySingleton
public class ClusterCommunicationServiceImpl implements ClusterCommunicationService, MembershipListener, ChannelListener {

    private static final Logger log = LoggerFactory.getLogger(ClusterCommunicationServiceImpl.class);

    /**
     * The nodes of one cluster find each other by their discovery; they share this name.
     */
    static final String CLUSTER_NAME = "broker-cluster";

    /**
     * Serializes each request before dispatch and is handed to every ClusterQueryFuture so that it
     * can read the reply.
     */
    private final ObjectCodec codec;
    private final ClusterConfiguration clusterConfiguration;
    private final ClusterIdAddressGenerator addressGenerator;
    /**
     * Used as milliseconds: it is the default timeoutMs of query and also bounds how long a view
     * change waits for the connect latch.
     */
    private final long requestTimeout;
    private final ListeningExecutorService callbackExecutor;
    private final ListeningExecutorService viewChangeExecutor;
    /**
     * Owned by this service: it runs the timeout timer of each query and is passed to every
     * ClusterQueryFuture; channelClosed shuts it down.
     */
    private final ListeningScheduledExecutorService retryExecutor;
    /**
     * Resolved through the provider at each view change, on the view change executor rather than
     * at construction.
     */
    private final Provider<NodeJoiner> nodeJoiner;
    /**
     * Counted down once, by channelConnected; each view change task waits on it for at most
     * requestTimeout.
     */
    private final CountDownLatch connected = new CountDownLatch(1);

    /**
     * The three fields are volatile so that values written in initialize and connect are visible
     * to the JGroups and executor threads that read them.
     */
    private volatile MessageDispatcher dispatcher;
    private volatile JChannel channel;
    /**
     * Stays 0 until connect succeeds; getUptime reads 0 as not yet connected.
     */
    private volatile long connectedAt;

    @Inject
    public ClusterCommunicationServiceImpl(final ObjectCodec codec, final ClusterConfiguration clusterConfiguration,
                                           final ClusterIdAddressGenerator addressGenerator, final ConfigLoader configLoader,
                                           @CallbackQualifier final ListeningExecutorService callbackExecutor,
                                           @ViewChangeExecutor final ListeningExecutorService viewChangeExecutor,
                                           final Provider<NodeJoiner> nodeJoiner) {
        this.codec = codec;
        this.clusterConfiguration = clusterConfiguration;
        this.addressGenerator = addressGenerator;
        this.requestTimeout = configLoader.getConfig().getRequestTimeout();
        this.callbackExecutor = callbackExecutor;
        this.viewChangeExecutor = viewChangeExecutor;
        this.nodeJoiner = nodeJoiner;
        // Two threads, named from the format with the node id appended after the comma.
        this.retryExecutor = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(2,
                StringHelper.threadFactory("cluster-retry-executor-%d," + clusterConfiguration.getNodeId())));
    }

    @Override
    public void initialize(@NotNull final ClusterInitializer clusterInitializer, @NotNull final MessageDispatcher messageDispatcher) {
        // Only the initializer is checked; a null dispatcher fails with a NullPointerException at
        // getChannel on the next line.
        Preconditions.checkNotNull(clusterInitializer, "Cluster initializer must not be null");
        this.dispatcher = messageDispatcher;
        this.channel = messageDispatcher.getChannel();
        // Both listeners must be in place before connect, which needs this method to have run
        // first and otherwise fails its precondition with an IllegalStateException.
        messageDispatcher.setMembershipListener(this);
        channel.addChannelListener(this);
    }

    @NotNull
    @Override
    public String addressToName(@NotNull final Address address) {
        // Resolution order is the cluster id from the generator for UUID addresses, then the
        // JGroups name cache, then the address text, so the result is never null.
        if (address instanceof UUID) {
            final String clusterId = addressGenerator.addressToClusterId((UUID) address);
            if (clusterId != null) {
                return clusterId;
            }
        }
        final String name = NameCache.get(address);
        return name != null ? name : address.toString();
    }

    @Override
    public void connect() {
        Preconditions.checkState(channel != null, "The channel is not initialized.");
        try {
            // A failure here is logged, not rethrown: connectedAt stays 0, isConnected stays
            // false, and each later query is answered at once with NotConnectedException.
            channel.connect(CLUSTER_NAME);
            connectedAt = System.currentTimeMillis();
        } catch (final Exception e) {
            log.error("Node {} cannot join the cluster.", clusterConfiguration.getNodeId(), e);
        }
    }

    @Override
    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @NotNull
    @Override
    public <S, Q extends Request> ListenableFuture<Void> send(@NotNull final Q request, @NotNull final Class<S> responseType,
                                                           @NotNull final MessageHandler<S, Q> responseHandler,
                                                           final boolean returnOnlyOnSuccess) {
        return sendWithCallbackOn(request, responseType, responseHandler, returnOnlyOnSuccess, null, callbackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> ListenableFuture<Void> sendWithCallback(@NotNull final Q request, @NotNull final Class<S> responseType,
                                                                       @NotNull final MessageHandler<S, Q> responseHandler,
                                                                       final boolean returnOnlyOnSuccess,
                                                                       @Nullable final ResultCallback<S> resultCallback) {
        return sendWithCallbackOn(request, responseType, responseHandler, returnOnlyOnSuccess, resultCallback, callbackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> ListenableFuture<Void> sendWithCallbackOn(@NotNull final Q request, @NotNull final Class<S> responseType,
                                                                         @NotNull final MessageHandler<S, Q> responseHandler,
                                                                         final boolean returnOnlyOnSuccess,
                                                                         @Nullable final ResultCallback<S> resultCallback,
                                                                         @NotNull final ExecutorService resultThreadExecutor) {
        // The collected list is dropped; the returned future only signals completion or the
        // failure of the merged future.
        return FutureUtils.transformToVoid(sendTo(getMemberNames(), request, responseType, responseHandler, returnOnlyOnSuccess, resultCallback, resultThreadExecutor), MoreExecutors.newDirectExecutorService());
    }

    @NotNull
    @Override
    public <S, Q extends Request> ListenableFuture<List<S>> sendAndCollect(@NotNull final Q request, @NotNull final Class<S> responseType,
                                                                        @NotNull final MessageHandler<S, Q> responseHandler,
                                                                        final boolean returnOnlyOnSuccess) {
        // Reaches every member name of the view, so this node answers its own request through the
        // same dispatcher path.
        return sendTo(getMemberNames(), request, responseType, responseHandler, returnOnlyOnSuccess, null, callbackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> ListenableFuture<Void> sendToAll(@NotNull final Q request, @NotNull final Class<S> responseType,
                                                                @NotNull final MessageHandler<S, Q> responseHandler,
                                                                final boolean returnOnlyOnSuccess) {
        // Leaves out only the member whose name equals getNodeId, as getOtherMemberNames removes
        // it by name.
        return FutureUtils.transformToVoid(sendTo(getOtherMemberNames(), request, responseType, responseHandler, returnOnlyOnSuccess, null, callbackExecutor), MoreExecutors.newDirectExecutorService());
    }

    @NotNull
    @Override
    public <S, Q extends Request> ListenableFuture<Void> sendToAllWithCallback(@NotNull final Q request, @NotNull final Class<S> responseType,
                                                                            @NotNull final MessageHandler<S, Q> responseHandler,
                                                                            final boolean returnOnlyOnSuccess,
                                                                            @Nullable final ResultCallback<S> resultCallback,
                                                                            @NotNull final ExecutorService resultThreadExecutor) {
        return FutureUtils.transformToVoid(sendTo(getOtherMemberNames(), request, responseType, responseHandler, returnOnlyOnSuccess, resultCallback, resultThreadExecutor), MoreExecutors.newDirectExecutorService());
    }

    /**
     * Sends the request to each node, with a handler of its own. Unless only success counts, the
     * list holds the answers of the nodes that answered, without the failed ones.
     */
    @NotNull
    private <S, Q extends Request> ListenableFuture<List<S>> sendTo(final Set<String> nodes, final Q request, final Class<S> responseType,
                                                                 final MessageHandler<S, Q> responseHandler,
                                                                 final boolean returnOnlyOnSuccess,
                                                                 @Nullable final ResultCallback<S> resultCallback,
                                                                 final ExecutorService resultThreadExecutor) {
        // An empty node set gives an empty answers list, and both merge paths below then complete
        // at once with an empty list.
        final List<ListenableFuture<S>> answers = new ArrayList<>();
        for (final String node : nodes) {
            // Each node gets its own query with the default timeout and callback executor, and the
            // answer is passed through the handler that responseHandler.get() returns for it.
            final ListenableFuture<S> answer = openQueue(request, node, responseType).transform(responseHandler.get());
            // The callback runs on resultThreadExecutor once per node that answers; a failed node
            // is logged at debug and the callback is not called for it.
            if (resultCallback != null) {
                Futures.addCallback(answer, new FutureCallback<S>() {
                    @Override
                    public void onSuccess(@Nullable final S result) {
                        resultCallback.onResult(node, result);
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        log.debug("{} from node {} failed.", request.getName(), node, throwable);
                    }
                }, resultThreadExecutor);
            }
            answers.add(answer);
        }
        // allAsList fails as a whole as soon as any node fails, so callers see either every answer
        // or an error.
        if (returnOnlyOnSuccess) {
            return Futures.allAsList(answers);
        }
        // successfulAsList puts null in place of each failed answer, and the filter drops those
        // nulls along with any answer that was null itself; with three nodes of which one times
        // out, the list holds two entries.
        return Futures.transform(Futures.successfulAsList(answers),
                list -> list.stream().filter(Objects::nonNull).collect(Collectors.toList()), MoreExecutors.directExecutor());
    }

    @NotNull
    @Override
    public <S, Q extends Request> QueryFuture<S, Q> openQueue(@NotNull final Q request, @NotNull final String targetNodeName,
                                                              @NotNull final Class<S> responseType) {
        return openQueueWithTimeoutOn(request, targetNodeName, responseType, requestTimeout, callbackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> QueryFuture<S, Q> openQueueOn(@NotNull final Q request, @NotNull final String targetNodeName,
                                                                @NotNull final Class<S> responseType, @NotNull final Executor callbackExecutor) {
        return openQueueWithTimeoutOn(request, targetNodeName, responseType, requestTimeout, callbackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> QueryFuture<S, Q> openConnection(@NotNull final Q initialPayload, @Nullable final Address address,
                                                                   @NotNull final Class<S> messageClass) {
        return openConnectionWithTimeoutOn(initialPayload, address, messageClass, requestTimeout, callbackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> QueryFuture<S, Q> openQueueWithTimeout(@NotNull final Q request, @NotNull final String targetNodeName,
                                                                         @NotNull final Class<S> responseType, final long timeoutMs) {
        return openQueueWithTimeoutOn(request, targetNodeName, responseType, timeoutMs, callbackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> QueryFuture<S, Q> openConnectionWithTimeout(@NotNull final Q initialPayload, @Nullable final Address address,
                                                                              @NotNull final Class<S> messageClass, final long timeoutMilliSecond) {
        return openConnectionWithTimeoutOn(initialPayload, address, messageClass, timeoutMilliSecond, callbackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> QueryFuture<S, Q> openQueueWithTimeoutOn(@NotNull final Q request, @NotNull final String targetNodeName,
                                                                           @NotNull final Class<S> responseType, final long timeoutMs,
                                                                           @NotNull final Executor callbackExecutor) {
        // getAddressOf returns null for a name missing from the view, which query turns into a
        // SuspectedException answer.
        return query(request, targetNodeName, getAddressOf(targetNodeName), responseType, timeoutMs, callbackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> QueryFuture<S, Q> openConnectionWithTimeoutOn(@NotNull final Q initialPayload, @Nullable final Address address,
                                                                                @NotNull final Class<S> messageClass, final long millisTimeout,
                                                                                @NotNull final Executor callBackExecutor) {
        // Without an address the name is only the placeholder "unknown", and query then answers
        // with SuspectedException.
        return query(initialPayload, address != null ? addressToName(address) : "unknown", address, messageClass, millisTimeout, callBackExecutor);
    }

    @NotNull
    @Override
    public <S, Q extends Request> ListenableFuture<S> sendForResponse(@NotNull final Q request, @NotNull final String targetNodeName,
                                                                   @NotNull final Class<S> responseType,
                                                                   @NotNull final FutureRequest<S, Q> futureRequest,
                                                                   @NotNull final Executor callBackExecutor) {
        // The futureRequest turns the raw answer into the caller's result, and the callbacks run
        // on the executor given.
        return openQueueOn(request, targetNodeName, responseType, callBackExecutor).transform(futureRequest);
    }

    /**
     * Sends the request at once. A receiver without an address is unreachable; the answer times out
     * after timeoutMs, and the pending JGroups request is then dropped.
     */
    @NotNull
    private <S, Q extends Request> QueryFuture<S, Q> query(final Q request, final String receiverName, @Nullable final Address address,
                                                          final Class<S> responseType, final long timeoutMs, final Executor executor) {
        // The future is created first so that every path below returns it; failures reach the
        // caller as an answered exception, never as a thrown one.
        final ClusterQueryFuture<S, Q> query = new ClusterQueryFuture<>(this, codec, request, receiverName, responseType,
                timeoutMs, executor, retryExecutor);
        // Not being connected is checked before the address, so a disconnected node reports
        // NotConnectedException even for unknown receivers.
        if (!isConnected()) {
            query.answered(null, new ClusterQueryFuture.NotConnectedException());
        } else if (address == null) {
            query.answered(null, new SuspectedException(receiverName));
        } else {
            try {
                final byte[] bytes = codec.serialize(request);
                // JGroups waits synchronously for the reply up to timeoutMs as well, independent
                // of the timer below.
                final CompletableFuture<Object> reply = dispatcher.sendMessageWithFuture(address, bytes, 0, bytes.length,
                        RequestOptions.SYNC().timeout(timeoutMs));
                // whenComplete passes the reply and the throwable, one of them null, straight to
                // answered.
                reply.whenComplete(query::answered);
                // Once timeoutMs has passed, the pending JGroups future is cancelled, but only
                // when query.timedOut() reports true.
                final ScheduledFuture<?> timer = retryExecutor.schedule(() -> {
                    if (query.timedOut()) {
                        reply.cancel(true);
                    }
                }, timeoutMs, TimeUnit.MILLISECONDS);
                // Cancels the timer once an answer arrives so that it does not stay queued on the
                // two retry threads.
                query.whenAnswered(() -> timer.cancel(false));
            } catch (final Exception e) {
                // Catches serialization errors and also the RejectedExecutionException that
                // schedule throws once channelClosed has shut the retry executor down.
                query.answered(null, e);
            }
        }
        return query;
    }

    /**
     * @return the desiredNodes nodes that follow the target in the ring of the member names in their
     * natural order, not counting the target.
     */
    @NotNull
    @Override
    public Set<String> findNodes(@NotNull final String targetName, final int desiredNodes) {
        return findNodesFiltered(targetName, desiredNodes, false);
    }

    /**
     * @param isR true leaves this node out as well.
     */
    @NotNull
    @Override
    public Set<String> findNodesFiltered(@NotNull final String targetName, final int desiredNodes, final boolean isR) {
        // A TreeSet sorts the names naturally; with members a, b, c, d, target b and desiredNodes
        // 2, the tail after b gives {c, d}, while target d gives an empty tail and the head yields
        // {a, b}.
        final TreeSet<String> ring = new TreeSet<>(getMemberNames());
        ring.remove(targetName);
        // Removing this node shrinks the ring, so fewer members than desiredNodes simply return
        // all that remain, and a desiredNodes of 0 or less returns an empty set.
        if (isR) {
            ring.remove(getNodeId());
        }
        final Set<String> found = new LinkedHashSet<>();
        // tailSet and headSet work by order, not membership, so a target that is not in the view
        // still gets the names after it, then those before it.
        for (final String name : ring.tailSet(targetName, false)) {
            if (found.size() < desiredNodes) {
                found.add(name);
            }
        }
        for (final String name : ring.headSet(targetName, false)) {
            if (found.size() < desiredNodes) {
                found.add(name);
            }
        }
        return found;
    }

    @Override
    public boolean containsNode(@NotNull final String nodename) {
        // A linear check by name against the current view, building the name set on each call.
        return getMemberNames().contains(nodename);
    }

    /**
     * @return the names of the members of the current view, in its order; none before the channel
     * is connected.
     */
    @NotNull
    @Override
    public Set<String> getMemberNames() {
        // A fresh set is built on each call, so callers may change it, as getOtherMemberNames
        // does.
        final Set<String> names = new LinkedHashSet<>();
        final View view = channel != null ? channel.getView() : null;
        if (view != null) {
            for (final Address member : view.getMembers()) {
                names.add(addressToName(member));
            }
        }
        return names;
    }

    @NotNull
    private Set<String> getOtherMemberNames() {
        final Set<String> names = getMemberNames();
        // Removes by name; if this node's address resolves to a different name, it stays in the
        // set.
        names.remove(getNodeId());
        return names;
    }

    @Nullable
    @Override
    public Address getAddressOf(@NotNull final String nodeName) {
        // Scans the view and resolves each member's name; the first member whose name matches is
        // returned, otherwise null.
        final View view = channel != null ? channel.getView() : null;
        if (view != null) {
            for (final Address member : view.getMembers()) {
                if (addressToName(member).equals(nodeName)) {
                    return member;
                }
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String getLocalName() {
        // This is the JGroups name of the channel, which need not equal getNodeId.
        return channel != null ? channel.getName() : null;
    }

    @NotNull
    @Override
    public String getNodeId() {
        return clusterConfiguration.getNodeId();
    }

    @Nullable
    @Override
    public JChannel getChannel() {
        return channel;
    }

    @Override
    public boolean isRunning() {
        // True from initialize until the channel closes, even before connect; isConnected is the
        // stricter check.
        return channel != null && !channel.isClosed();
    }

    /**
     * @return milliseconds since this node joined its cluster, 0 before.
     */
    @Override
    public long getUptime() {
        // For example, a node connected at 1000 and asked at 4500 reports 3500.
        return connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt;
    }

    /*
     * From MembershipListener: JGroups calls it on its own thread, which must not wait; the view
     * change executor then joins the new members.
     */

    @Override
    public void viewAccepted(final View view) {
        // a member that left may start again under the same address: forget its unicast windows
        channel.getProtocolStack().<UNICAST3>findProtocol(UNICAST3.class).removeConnections(true, true);
        // The work runs on the view change executor so that the JGroups thread that delivered the
        // view returns at once.
        viewChangeExecutor.execute(() -> {
            // Names keep the order of the view's member list.
            final List<String> members = view.getMembers().stream().map(this::addressToName).collect(Collectors.toList());
            log.info("Cluster view {} of node {}: {}.", view.getViewId().getId(), getNodeId(), members);
            // the first view comes while the channel connects, and no request leaves before that ends
            Uninterruptibles.awaitUninterruptibly(connected, requestTimeout, TimeUnit.MILLISECONDS);
            // Runs even when the latch wait ends by timeout, so the joiner may see a view before
            // connect has finished.
            nodeJoiner.get().viewChanged(members);
        });
    }

    /*
     * From ChannelListener
     */

    @Override
    public void channelConnected(final JChannel channel) {
        // Releases every view task that is waiting, and later views pass the latch without
        // waiting.
        connected.countDown();
    }

    @Override
    public void channelDisconnected(final JChannel channel) {
    }

    @Override
    public void channelClosed(final JChannel channel) {
        // shutdownNow drops the pending timeout timers and interrupts running ones; queries sent
        // after this are answered with the rejection from schedule.
        retryExecutor.shutdownNow();
        log.info("Node {} left the cluster.", getNodeId());
    }
}
