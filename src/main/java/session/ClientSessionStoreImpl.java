/*
 * Keeps this node's live MQTT connections in a map keyed by client id. Each connect and close, and
 * each expiry interval from DISCONNECT, goes through ask as a request to the node that
 * clusterConfig names as owner. Channel attributes set in connect carry the client id and, later,
 * the clean-disconnect flag that disconnect and closed read. Session lookups and the handover
 * methods read or delegate to the ClientSessions held here, while disconnectClient and
 * removeSession reach the whole cluster.
 */
package session;

import annotation.NotNull;
import annotation.Nullable;
import app.cluster.transport.ClusterCommunicationService;
import app.retry.ResponseAwaitingRetry;
import app.retry.RetryRequestFactory;
import client.model.ClientInfo;
import client.model.ClientSession;
import client.request.ClientConnectedRequest;
import client.request.ClientDisconnectedRequest;
import client.request.ClientIdSetHolder;
import client.request.ClientSessionReplicationRequest;
import client.request.ClientSessionSetTTLRequest;
import client.request.ForceClientDisconnectRequest;
import client.request.SessionsExistRequest;
import cluster.ClusterConfig;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import events.client.ClientLifecycleNotifier;
import io.netty.channel.Channel;
import limit.LimitProvider;
import message.ConnectMessage;
import mqtt.ProtocolVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import persistence.retained.Pair;
import query.RetainedQuery;
import request.KeyedRequest;
import session.SessionInfo.SessionType;
import store.RetainedStore;
import task.RetainedTask;
import util.ChannelAttributes;
import util.Timestamped;

import javax.inject.Inject;
import javax.inject.Provider;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The connections of the MQTT clients on this node, and what the node asks the owners of their
 * client ids: a connect, a disconnect, a new session expiry. Also looks up and ends client sessions
 * across the cluster.
 */
@LazySingleton
public class ClientSessionStoreImpl implements ClientSessionStore, LimitProvider, RetainedStore {

    private static final Logger log = LoggerFactory.getLogger(ClientSessionStoreImpl.class);

    /**
     * Holds one live channel per client id on this node; connect overwrites the entry, and closed
     * removes it only while it still points to the closing channel.
     */
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final ClusterCommunicationService communicationService;
    private final ClusterConfig clusterConfig;
    private final ClientSessions sessions;
    /**
     * Read once at construction; it is sent as the connected node in connect and disconnect
     * requests, and loadChunk uses it to pick the sessions this node owns.
     */
    private final String nodeId;
    /**
     * Injected into the field, as the lifecycle listeners' registry reads the channels of this
     * store; left out by an injector without the extensions' events.
     */
    @com.google.inject.Inject(optional = true)
    private Provider<ClientLifecycleNotifier> lifecycle;

    @Inject
    public ClientSessionStoreImpl(final ClusterCommunicationService communicationService, final ClusterConfig clusterConfig,
                                  final ClientSessions sessions, final ClusterConfiguration clusterConfiguration) {
        this.communicationService = communicationService;
        this.clusterConfig = clusterConfig;
        this.sessions = sessions;
        this.nodeId = clusterConfiguration.getNodeId();
    }

    /**
     * A connection of the same client id on this node is closed. A session expiry interval other
     * than what the clean start flag implies is then sent to the owner.
     */
    @Override
    public ListenableFuture<Boolean> connect(final Channel channel, final ConnectMessage connect) {
        final String clientId = connect.getClientId();
        final long now = System.currentTimeMillis();
        // The attributes are set before the channel enters the map: closed and disconnect later
        // read CLIENT_ID from the channel, and lookupClients reads USERNAME from mapped channels.
        channel.attr(ChannelAttributes.CLIENT_ID).set(clientId);
        channel.attr(ChannelAttributes.PROTOCOL_VERSION).set(connect.getProtocolVersion());
        channel.attr(ChannelAttributes.CONNECTED_AT).set(now);
        channel.attr(ChannelAttributes.USERNAME).set(connect.getUsername());
        channel.attr(ChannelAttributes.CLEAN_START).set(connect.isCleanStart());
        channel.attr(ChannelAttributes.KEEP_ALIVE).set(connect.getKeepAlive());
        channel.attr(ChannelAttributes.PASSWORD).set(connect.getPassword());
        channel.attr(ChannelAttributes.IN_FLIGHT_COUNTER).set(new AtomicInteger());
        final Channel old = channels.put(clientId, channel);
        if (old != null && old != channel) {
            old.close();
        }
        final boolean persistent = !connect.isCleanStart();
        log.debug("Client {} connected; the owner of its session is node {}.", clientId, clusterConfig.getOwner(clientId));
        if (lifecycle != null) {
            lifecycle.get().connected(clientId);
        }
        // The owner's Boolean answer is what the returned future yields, whether or not the TTL
        // step below runs.
        final ListenableFuture<Boolean> present = ask(new ClientConnectedRequest(persistent, clientId, nodeId, now,
                new ClientInfo(clientId, true, nodeId, connect.getUsername(), ipAddress(channel))), Boolean.class);
        final long expiry = connect.getSessionExpiryInterval();
        // For example, a clean start with interval 300 sends TTL 300, and no clean start with
        // SESSION_EXPIRY_MAX sends nothing. MQTT 3 clients never send one.
        if (connect.getProtocolVersion() == ProtocolVersion.MQTTv5 && expiry != (persistent ? ClientSession.SESSION_EXPIRY_MAX : 0)) {
            // The TTL request starts only after the connect answer arrives, so it reaches the
            // owner after the connect. The answer passes through unchanged, and a failed TTL
            // request fails the returned future.
            return Futures.transformAsync(present, result -> Futures.transform(setTtl(clientId, expiry),
                    ignored -> result, MoreExecutors.directExecutor()), MoreExecutors.directExecutor());
        }
        return present;
    }

    @Override
    public void disconnect(final Channel channel, @Nullable final Long sessionExpiryInterval) {
        // Marks the channel so that closed later reports a clean disconnect.
        channel.attr(ChannelAttributes.CLEAN_DISCONNECT).set(true);
        final String clientId = channel.attr(ChannelAttributes.CLIENT_ID).get();
        // A null interval leaves the owner's expiry unchanged. The TTL future is not awaited, so
        // the caller never sees its failure.
        if (clientId != null && sessionExpiryInterval != null) {
            setTtl(clientId, sessionExpiryInterval);
        }
    }

    /**
     * A connection that another one of the same client id replaced on this node leaves the session
     * as it is.
     */
    @Override
    public void closed(final Channel channel) {
        final String clientId = channel.attr(ChannelAttributes.CLIENT_ID).get();
        // A channel with no client id never went through connect. The two-argument remove succeeds
        // only while the map still holds this very channel, so a replaced channel returns here
        // with no event and no request.
        if (clientId == null || !channels.remove(clientId, channel)) {
            return;
        }
        // The flag is null when no DISCONNECT came, which counts as an unclean close.
        final Boolean clean = channel.attr(ChannelAttributes.CLEAN_DISCONNECT).get();
        log.debug("Client {} disconnected.", clientId);
        if (lifecycle != null) {
            lifecycle.get().disconnected(clientId);
        }
        // The disconnect time is taken at close, and the owner's answer is not awaited.
        ask(new ClientDisconnectedRequest(clientId, nodeId, clean != null && clean, System.currentTimeMillis()), Void.class);
    }

    private ListenableFuture<Void> setTtl(final String clientId, final long ttl) {
        return ask(new ClientSessionSetTTLRequest(clientId, ttl), Void.class);
    }

    /**
     * The request goes to the owner of its key, and the reply passes through ResponseAwaitingRetry
     * typed to the expected response class.
     */
    private <S> ListenableFuture<S> ask(final KeyedRequest request, final Class<S> responseType) {
        return communicationService.openQueue(request, clusterConfig.getOwner(request.getKey()), responseType)
                .transform(new ResponseAwaitingRetry<>(responseType));
    }

    @Nullable
    @Override
    public Channel getChannel(@NotNull final String clientId) {
        // Covers only this node's connections, so a client connected elsewhere gives null.
        return channels.get(clientId);
    }

    @Override
    public boolean isConnected(@NotNull final String clientId) {
        return channels.containsKey(clientId);
    }

    @NotNull
    @Override
    public Set<Map.Entry<String, Channel>> getChannels() {
        // Returns a live view of the concurrent map, not a copy, so later connects and closes show
        // up in it.
        return channels.entrySet();
    }

    @Override
    public ListenableFuture<ClientIdSetHolder> lookupSessions(final Set<String> sessionIds) {
        // Keeps the requested ids that have no unexpired session held here. For example, asked for
        // {a, b} while only a is held, it returns {b}.
        return Futures.immediateFuture(new ClientIdSetHolder(sessionIds.stream()
                .filter(id -> sessions.get(id) == null).collect(Collectors.toSet())));
    }

    @Override
    public ClientIdSetHolder checkSessionsExist(final SessionsExistRequest request) {
        // Works the opposite way to lookupSessions: it keeps the ids that do have an unexpired
        // session held here.
        return new ClientIdSetHolder(request.getSessionIds().stream()
                .filter(id -> sessions.get(id) != null).collect(Collectors.toSet()));
    }

    @Override
    public Iterable<ClientInfo> findClients(final int infoType) {
        // Lists only disconnected, unexpired sessions held here, whether as owner or replica.
        return sessions.getAll().values().stream().filter(session -> !session.isConnected())
                .map(session -> new ClientInfo(session.getClientId(), false, session.getConnectedNode(),
                        session.getUsername(), session.getIpAddress()))
                .collect(Collectors.toList());
    }

    @Override
    public ImmutableSet<ClientInfo> lookupClients(final int infoType) {
        // Lists only this node's live connections, with the username taken from each channel
        // attribute.
        return channels.entrySet().stream()
                .map(entry -> new ClientInfo(entry.getKey(), true, nodeId,
                        entry.getValue().attr(ChannelAttributes.USERNAME).get(), ipAddress(entry.getValue())))
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Every node is asked; the one that holds the connection closes it.
     */
    @Override
    public ListenableFuture<Boolean> disconnectClient(final String clientId, final boolean cleanDisconnect,
                                                      final SessionType origin, final String user) {
        log.info("Disconnecting client {} on request of {} ({}).", clientId, user, origin);
        // The result is true if any node answered true, and false when none did or no answers
        // came.
        return Futures.transform(communicationService.sendAndCollect(
                        new ForceClientDisconnectRequest(clientId, cleanDisconnect, origin, user, Long.MAX_VALUE), Boolean.class,
                        new RetryRequestFactory<>(Boolean.class), false),
                answers -> answers.contains(true), MoreExecutors.directExecutor());
    }

    /**
     * The session ends at once when its client disconnects: its expiry interval becomes zero.
     */
    @Override
    public ListenableFuture<Boolean> removeSession(final String clientId, final SessionType origin, final String user) {
        // The disconnect is sent only after the zero TTL succeeds. If the TTL request fails, no
        // node is asked and the future fails.
        return Futures.transformAsync(setTtl(clientId, 0),
                ignored -> disconnectClient(clientId, true, origin, user), MoreExecutors.directExecutor());
    }

    @Override
    public ListenableFuture<Pair<ImmutableSet<ClientSessionReplicationRequest>>> readNext(
            final RetainedQuery query, final Pair<ImmutableSet<ClientSessionReplicationRequest>> pair) {
        return Futures.immediateFuture(sessions.readNext(query, pair));
    }

    @Override
    public ListenableFuture<Void> loadChunk(final int chunkSize, final Pair<ImmutableMap<String, Timestamped<ClientSession>>> pair) {
        // held is a fresh map built by getAll, so the filtered keys and the get calls below see
        // the same sessions while the store changes.
        final Map<String, ClientSession> held = sessions.getAll();
        final ImmutableMap.Builder<String, Timestamped<ClientSession>> batch = ImmutableMap.builder();
        // Replicas are filtered out, leaving only sessions this node owns; pair.nextKeys decides
        // which of those go into this chunk.
        for (final String clientId : pair.nextKeys(Collections2.filter(held.keySet(), id -> nodeId.equals(clusterConfig.getOwner(id))))) {
            batch.put(clientId, new Timestamped<>(held.get(clientId), held.get(clientId).getConnectionChangedAt()));
        }
        pair.withItems(batch.build());
        // The batch is handed to the pair, and the returned future is already complete with no
        // value.
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> runTask(final RetainedTask task) {
        return sessions.runTask(task);
    }

    @Nullable
    private static String ipAddress(final Channel channel) {
        // Returns null when the remote address is not an InetSocketAddress or is absent; otherwise
        // it returns the IP text without a port.
        return channel.remoteAddress() instanceof InetSocketAddress
                ? ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress() : null;
    }
}
