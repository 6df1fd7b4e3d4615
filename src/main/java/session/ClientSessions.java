package session;

import annotation.Nullable;
import app.cluster.transport.ClusterCommunicationService;
import app.retry.RetryRequestFactory;
import client.model.ClientInfo;
import client.model.ClientSession;
import client.request.ClientConnectedRequest;
import client.request.ClientDisconnectedRequest;
import client.request.ClientSessionReplicationRequest;
import client.request.ClientTakeoverRequest;
import cluster.ClusterConfig;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import config.ConfigLoader;
import filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import persistence.retained.Pair;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;
import store.ClientService;
import task.RetainedTask;
import topic.Account;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * The client sessions that this node holds, as the owner of their client ids or as a replica. The
 * owner changes a session and sends its new state to the replicas; a replica keeps the newest state
 * it was sent. A session that ends takes its client's subscriptions with it.
 */
@LazySingleton
public class ClientSessions {

    private static final Logger log = LoggerFactory.getLogger(ClientSessions.class);

    private final Map<String, ClientSessionReplicationRequest> sessions = new ConcurrentHashMap<>();
    private final ClusterConfig clusterConfig;
    private final String nodeId;
    private final ClusterCommunicationService communicationService;
    private final int replicaCount;
    private final ClientService subscriptions;
    private final client.ClientService clientService;
    /**
     * Injected into the field, as the loader itself reads this store; left out by an injector that
     * binds this store as an instance and has no handover.
     */
    @com.google.inject.Inject(optional = true)
    private Provider<RetainedMessagesLoader> loader;

    @Inject
    public ClientSessions(final ClusterConfig clusterConfig, final ClusterConfiguration clusterConfiguration,
                          final ClusterCommunicationService communicationService, final ConfigLoader configLoader,
                          final ClientService subscriptions, final client.ClientService clientService) {
        this.clusterConfig = clusterConfig;
        this.nodeId = clusterConfiguration.getNodeId();
        this.communicationService = communicationService;
        this.replicaCount = configLoader.getConfig().getReplicaCount();
        this.subscriptions = subscriptions;
        this.clientService = clientService;
    }

    /**
     * The owner takes the new connection: a clean start drops the old session, and a node that
     * still holds the client's connection is told to close it. A persistent session never expires
     * until its client sets another expiry interval.
     *
     * @return whether the client finds its session present.
     */
    public boolean connect(final ClientConnectedRequest request) {
        final String clientId = request.getClientId();
        final AtomicBoolean present = new AtomicBoolean();
        sessions.compute(clientId, (id, old) -> {
            final ClientSession previous = old == null || old.getSession().isExpired(request.getConnectedAt()) ? null : old.getSession();
            if (previous != null && previous.isConnected() && !previous.getConnectedNode().equals(request.getSessionId())) {
                takeover(clientId, previous.getConnectedNode(), request.getConnectedAt());
            }
            present.set(request.getPersistent() && previous != null && previous.getSessionExpiryInterval() > 0);
            if (old != null && !present.get()) {
                unsubscribeAll(clientId);
            }
            log.info("Client {} connected to node {}; this node holds its session{}.", clientId, request.getSessionId(),
                    present.get() ? ", which was present" : "");
            final ClientInfo info = request.getInfo();
            final long createdAt = present.get() ? previous.getCreatedAt() : request.getConnectedAt();
            return replicate(new ClientSession(clientId, true, request.getSessionId(), createdAt, request.getConnectedAt(),
                    request.getPersistent() ? ClientSession.SESSION_EXPIRY_MAX : 0, info.getUsername(), info.getIpAddress()));
        });
        return present.get();
    }

    /**
     * The owner marks the session disconnected, unless the client has connected again since, here
     * or on another node. A session that expires at once is removed.
     */
    public void disconnect(final ClientDisconnectedRequest request) {
        sessions.computeIfPresent(request.getClientId(), (id, current) -> {
            final ClientSession session = current.getSession();
            if (!session.isConnected() || !session.getConnectedNode().equals(request.getSessionId())
                    || request.getDisconnectedAt() < session.getConnectionChangedAt()) {
                return current;
            }
            log.info("Client {} disconnected from node {}.", request.getClientId(), request.getSessionId());
            final long at = request.getDisconnectedAt() == Long.MAX_VALUE ? System.currentTimeMillis() : request.getDisconnectedAt();
            return update(session.disconnected(at));
        });
    }

    /**
     * The owner sets the seconds that the session outlives a disconnect.
     */
    public void setTtl(final String clientId, final long ttl) {
        sessions.computeIfPresent(clientId, (id, current) -> update(current.getSession().withSessionExpiryInterval(ttl)));
    }

    /**
     * A replica keeps the state that the owner sent, unless it holds a newer one; a null session
     * removes it.
     */
    public void replicated(final ClientSessionReplicationRequest request) {
        sessions.compute(request.getClientId(), (id, current) -> {
            if (current != null && current.getTimestamp() > request.getTimestamp()) {
                return current;
            }
            return request.getSession() == null ? null : request;
        });
    }

    /**
     * @return the session of the client, or null if this node holds none or it has expired.
     */
    @Nullable
    public ClientSession get(final String clientId) {
        final ClientSessionReplicationRequest entry = sessions.get(clientId);
        return entry == null || entry.getSession().isExpired(System.currentTimeMillis()) ? null : entry.getSession();
    }

    /**
     * @return the sessions that this node holds and that have not expired.
     */
    public Map<String, ClientSession> getAll() {
        final long now = System.currentTimeMillis();
        return sessions.values().stream().map(ClientSessionReplicationRequest::getSession)
                .filter(session -> !session.isExpired(now))
                .collect(Collectors.toMap(ClientSession::getClientId, session -> session));
    }

    /**
     * @return the pair with the next batch of the sessions held here, as they were last replicated,
     *         whose client ids the query takes.
     */
    public Pair<ImmutableSet<ClientSessionReplicationRequest>> readNext(final RetainedQuery query,
                                                                      final Pair<ImmutableSet<ClientSessionReplicationRequest>> pair) {
        final ImmutableSet.Builder<ClientSessionReplicationRequest> batch = ImmutableSet.builder();
        for (final String clientId : pair.nextKeys(Collections2.filter(sessions.keySet(), query::matches))) {
            final ClientSessionReplicationRequest session = sessions.get(clientId);
            if (session != null) {
                batch.add(session);
            }
        }
        return pair.withItems(batch.build());
    }

    /**
     * Hands the sessions held here to the nodes that now own or replicate their client ids.
     */
    public ListenableFuture<Void> runTask(final RetainedTask task) {
        return task.run(loader.get()::loadRetainedClients);
    }

    /**
     * An expired session is removed; so is one that ends when its client disconnects.
     */
    @Nullable
    private ClientSessionReplicationRequest update(final ClientSession session) {
        if (session.isExpired(System.currentTimeMillis())) {
            replicate(session.getClientId(), null);
            unsubscribeAll(session.getClientId());
            return null;
        }
        return replicate(session);
    }

    private ClientSessionReplicationRequest replicate(final ClientSession session) {
        return replicate(session.getClientId(), session);
    }

    @Nullable
    private ClientSessionReplicationRequest replicate(final String clientId, @Nullable final ClientSession session) {
        final ClientSessionReplicationRequest request = new ClientSessionReplicationRequest(System.currentTimeMillis(),
                new Filter(ImmutableMap.of(nodeId, System.nanoTime())), clientId, session);
        for (final String replica : clusterConfig.getReplicas(clientId, replicaCount)) {
            Futures.addCallback(communicationService.openQueue(request, replica, Void.class)
                    .transform(new RetryRequestFactory<Void, ClientSessionReplicationRequest>(Void.class).get()), new FutureCallback<Void>() {
                @Override
                public void onSuccess(@Nullable final Void result) {
                }

                @Override
                public void onFailure(final Throwable t) {
                    log.warn("The session of client {} could not be replicated to node {}.", clientId, replica, t);
                }
            }, MoreExecutors.directExecutor());
        }
        return session == null ? null : request;
    }

    /**
     * A session that ends takes its subscriptions with it.
     */
    private void unsubscribeAll(final String clientId) {
        final ImmutableList<String> topics = subscriptions.getClientSubscriptions(clientId).getSubscriptions().stream()
                .map(Account::getTopic).collect(ImmutableList.toImmutableList());
        if (!topics.isEmpty()) {
            clientService.unsubscribe(clientId, topics);
        }
    }

    private void takeover(final String clientId, final String node, final long takeoverTime) {
        log.debug("Client {} connected again; node {} closes its old connection.", clientId, node);
        Futures.addCallback(communicationService.openQueue(new ClientTakeoverRequest(clientId, takeoverTime), node, Void.class)
                .transform(new RetryRequestFactory<Void, ClientTakeoverRequest>(Void.class).get()), new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable final Void result) {
            }

            @Override
            public void onFailure(final Throwable t) {
                log.warn("Node {} could not be told to close the old connection of client {}.", node, clientId, t);
            }
        }, MoreExecutors.directExecutor());
    }
}
