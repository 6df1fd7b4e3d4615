package persistence;

import R.ClusterJoinCallback;
import R.ClusterSyncCallback;
import app.cluster.transport.ClusterCommunicationService;
import app.retry.ResponseAwaitingRetry;
import app.retry.RetryRequestFactory;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import config.ConfigLoader;
import nodeinfo.NodeInformationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import persistence.retained.ClientHandle;
import persistence.retained.ClusterService;
import persistence.retained.LifecycleManager;
import persistence.retained.LifecycleState;
import persistence.retained.RetainedMessagesLoader;
import qualifier.QueryExecutorQualifier;
import response.FutureResponseListener;
import response.ResponseListener;
import response.ResponseStatus;
import shutdown.ShutdownHook;
import shutdown.ShutdownHooks;
import stats.ConnectionStats;
import version.VersionChecker;

import javax.inject.Inject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Joins the members of the view to the cluster, one at a time. On each view change the coordinator
 * (the view's oldest member) asks each member that has not joined for its cluster context;
 * {@link ClusterSyncCallback} checks and stores its version, tells the other nodes, and calls
 * {@link #join}, which puts the node to the vote of every node; {@link ClusterJoinCallback} counts
 * the votes, and a node accepted is announced to every node ({@link #notifyJoin}) and joined once
 * they all know ({@link #join} again).
 */
@LazySingleton
public class NodeJoiner {

    private static final Logger log = LoggerFactory.getLogger(NodeJoiner.class);

    private final String nodeId;
    private final String version;
    private final long joinTimeout;
    private final ClusterCommunicationService communicationService;
    private final ClusterConfig clusterConfig;
    private final ClusterService clusterService;
    private final ResponsibilityChecker responsibilityChecker;
    private final VersionChecker versionChecker;
    private final ListeningExecutorService executor;
    private final LifecycleManager lifecycleManager;
    private final Injector injector;
    /**
     * The announcement of each node accepted and not yet joined.
     */
    private final Map<String, ListenableFuture<Void>> announcements = new ConcurrentHashMap<>();
    /**
     * The nodes that left the view of this node and have not come back; it also guards members.
     */
    private final Set<String> left = new HashSet<>();
    private List<String> members = List.of();

    @Inject
    public NodeJoiner(final ClusterConfiguration clusterConfiguration, final ConnectionStats connectionStats,
                      final ConfigLoader configLoader, final ClusterCommunicationService communicationService,
                      final ClusterConfig clusterConfig, final ClusterService clusterService,
                      final ResponsibilityChecker responsibilityChecker, final VersionChecker versionChecker,
                      @QueryExecutorQualifier final ListeningExecutorService executor, final ShutdownHooks shutdownHooks,
                      final LifecycleManager lifecycleManager, final Injector injector) {
        this.nodeId = clusterConfiguration.getNodeId();
        this.version = connectionStats.getVersion();
        // the context, the node information, the votes and the announcement
        this.joinTimeout = 4 * configLoader.getConfig().getRequestTimeout();
        this.communicationService = communicationService;
        this.clusterConfig = clusterConfig;
        this.clusterService = clusterService;
        this.responsibilityChecker = responsibilityChecker;
        this.versionChecker = versionChecker;
        this.executor = executor;
        this.lifecycleManager = lifecycleManager;
        this.injector = injector;
        clusterService.storeVersion(nodeId, version);
        shutdownHooks.register(new ShutdownHook() {
            @Override
            public void run() {
                responsibilityChecker.setState(nodeId, ClientHandle.SHUTTING_DOWN);
            }

            @Override
            public String name() {
                return "Node state shutdown";
            }
        });
    }

    /**
     * On the view-change executor: forgets the nodes that left; on the coordinator, joins each
     * member that has not joined and waits for the outcome before the next.
     *
     * @param view the members of the new view, oldest first.
     */
    public void viewChanged(final List<String> view) {
        final boolean shrunk;
        synchronized (left) {
            shrunk = !view.containsAll(members);
            for (final String member : members) {
                if (!view.contains(member)) {
                    left.add(member);
                    responsibilityChecker.setState(member, null);
                    clusterService.storeVersion(member, null);
                }
            }
            left.removeAll(view);
            members = view;
            clusterConfig.setNodeIds(Sets.intersection(clusterConfig.getNodeIds(), ImmutableSet.copyOf(view)));
        }
        if (shrunk) {
            handOver();
        }
        if (!view.get(0).equals(nodeId)) {
            return;
        }
        for (final String member : view) {
            final ClientHandle state = responsibilityChecker.getState(member);
            if (state == ClientHandle.UNKNOWN || state == ClientHandle.NOT_JOINED) {
                joinAndWait(member, state);
            }
        }
    }

    /**
     * The coordinator joined a node: the nodes it names, less those that this node saw leave, have
     * joined, and no other member has.
     *
     * @param nodes the version of each node of the cluster.
     */
    public void joined(final String joinedNode, final Map<String, String> nodes) {
        synchronized (left) {
            final Set<String> joined = ImmutableSet.copyOf(Sets.difference(nodes.keySet(), left));
            for (final String node : joined) {
                clusterService.storeVersion(node, nodes.get(node));
                if (responsibilityChecker.getState(node) != ClientHandle.SHUTTING_DOWN) {
                    responsibilityChecker.setState(node, ClientHandle.JOINED);
                }
            }
            for (final String member : members) {
                if (!joined.contains(member) && responsibilityChecker.getState(member) == ClientHandle.JOINED) {
                    responsibilityChecker.setState(member, ClientHandle.NOT_JOINED);
                }
            }
            clusterConfig.setNodeIds(joined);
        }
        log.info("Node {} joined the cluster after the join handshake; its nodes: {}.", joinedNode, clusterConfig.getNodeIds());
        handOver();
        if (!joinedNode.equals(nodeId)) {
            lifecycleManager.stateReached(LifecycleState.RUNNING, joinedNode);
        }
    }

    /**
     * The nodes of the cluster changed: the data that this node holds goes to the nodes that now own
     * or replicate it. A node whose injector binds no stores (the cluster layer alone) has none.
     */
    private void handOver() {
        final Binding<RetainedMessagesLoader> binding = injector.getExistingBinding(Key.get(RetainedMessagesLoader.class));
        if (binding == null) {
            return;
        }
        final RetainedMessagesLoader handover = binding.getProvider().get();
        handover.scheduleRetainedLoad();
        handover.scheduleSubscriptionLoad();
        handover.scheduleBatchLoad();
        handover.scheduleClientLoad();
        handover.scheduleSubscriptionWork();
        handover.scheduleTopicLoad();
        handover.scheduleCleanup();
    }

    private void joinAndWait(final String member, final ClientHandle state) {
        final NodeInformationRequest request = new NodeInformationRequest(version, nodeId);
        final SettableFuture<Void> joined = SettableFuture.create();
        final ResponseListener listener = new FutureResponseListener<>(joined, request);
        Futures.addCallback(communicationService.openQueue(request, member, ImmutableMap.class)
                        .transform(new ResponseAwaitingRetry<>(ImmutableMap.class)),
                new ClusterSyncCallback(member, state, listener, clusterService, communicationService, this, versionChecker,
                        responsibilityChecker, executor), executor);
        try {
            joined.get(joinTimeout, TimeUnit.MILLISECONDS);
        } catch (final ExecutionException e) {
            if (responsibilityChecker.getState(member) == ClientHandle.UNKNOWN) {
                responsibilityChecker.setState(member, ClientHandle.NOT_JOINED);
            }
            log.warn("Node {} did not join the cluster: {}", member, e.getCause().toString());
        } catch (final TimeoutException e) {
            log.warn("The join of node {} did not end within {} ms.", member, joinTimeout);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The cluster accepted the node: it is joining, and every other node is told the nodes of the
     * cluster with it.
     */
    public void notifyJoin(final String nodeId) {
        responsibilityChecker.setState(nodeId, ClientHandle.JOINING);
        final Map<String, String> nodes = new HashMap<>();
        for (final String node : clusterConfig.getNodeIds()) {
            nodes.put(node, Futures.getUnchecked(clusterService.getNodeVersion(node)));
        }
        announcements.put(nodeId, communicationService.sendToAll(new NodeJoinedRequest(nodeId, nodes), Void.class,
                new RetryRequestFactory<>(Void.class), true));
    }

    /**
     * Joins the node: a node not yet accepted is put to the vote of every node; a node accepted and
     * announced has joined once every other node has the news, and the listener is answered.
     *
     * @param state the state of the node when its join began.
     */
    public void join(final String nodeId, final ClientHandle state, final ResponseListener listener) {
        final ListenableFuture<Void> announcement = announcements.remove(nodeId);
        if (announcement == null) {
            Futures.addCallback(communicationService.sendAndCollect(new JoinVoteRequest(nodeId), Boolean.class,
                            new RetryRequestFactory<>(Boolean.class), true),
                    new ClusterJoinCallback(listener, nodeId, state, responsibilityChecker, this, clusterConfig), executor);
            return;
        }
        Futures.addCallback(announcement, new FutureCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                responsibilityChecker.setState(nodeId, ClientHandle.JOINED);
                log.info("Node {} joined the cluster after the join handshake; its nodes: {}.", nodeId, clusterConfig.getNodeIds());
                listener.acknowledge();
                handOver();
            }

            @Override
            public void onFailure(final Throwable t) {
                responsibilityChecker.setState(nodeId, ClientHandle.NOT_JOINED);
                clusterConfig.setNodeIds(Sets.difference(clusterConfig.getNodeIds(), ImmutableSet.of(nodeId)));
                log.warn("Not every node learned that node {} joined.", nodeId, t);
                listener.respond(ResponseStatus.FAILED);
            }
        }, MoreExecutors.directExecutor());
    }
}
