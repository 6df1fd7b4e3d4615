/*
 * Finds a client's connection details in up to three steps: a local channel lookup, then a session
 * lookup, then a forward to the node the session names as connected. Local answers are built from
 * attributes stored on the Netty channel, with defaults where an attribute is absent. A forwarded
 * request completes the same response listener later, on the thread that completes the reply
 * future.
 */
package app.clients;

import annotation.NotNull2;
import annotation.Nullable;
import app.cluster.transport.ClusterCommunicationService;
import app.request.RequestReceiver;
import app.retry.ResponseAwaitingRetry;
import client.model.ClientConnectionInfo;
import client.model.ClientSession;
import client.request.ClientDetailConnectionGetRequest;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import io.netty.channel.Channel;
import limit.LimitProvider;
import mqtt.ProtocolVersion;
import response.ResponseListener;
import response.ResponseStatus;
import session.ClientSessions;
import util.ChannelAttributes;

import javax.inject.Inject;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers the connection of a client for the client detail view: the node that holds the client's
 * connection reads it from the channel; the owner of the client id, which the view asks, passes the
 * request on to that node. A client that is not connected has no connection: the answer is its
 * session, or null.
 */
@LazySingleton
public class ClientDetailConnectionGetHandler implements RequestReceiver<ClientDetailConnectionGetRequest> {

    /**
     * Gives the client's channel on this node, or null when the client has no connection here.
     */
    private final LimitProvider channels;
    private final ClientSessions sessions;
    private final ClusterCommunicationService communicationService;
    private final String nodeId;

    @Inject
    public ClientDetailConnectionGetHandler(final LimitProvider channels, final ClientSessions sessions,
                                            final ClusterCommunicationService communicationService,
                                            final ClusterConfiguration clusterConfiguration) {
        this.channels = channels;
        this.sessions = sessions;
        this.communicationService = communicationService;
        // Read once; compared with a session's connected node so that a request is never forwarded
        // to this node itself.
        this.nodeId = clusterConfiguration.getNodeId();
    }

    @Override
    public void receive(@NotNull2 final ClientDetailConnectionGetRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        final String clientId = request.getClientId();
        final Channel channel = channels.getChannel(clientId);
        // A channel on this node takes precedence over any session record, so the answer reflects
        // the live connection here.
        if (channel != null) {
            responseListener.respondOk(connection(clientId, channel));
            return;
        }
        final ClientSession session = sessions.get(clientId);
        // Answers directly when there is no session (responding null), when the session is not
        // connected, or when it names this node but no channel was found here. Only a session
        // connected to another node is forwarded, which keeps a request from coming back to this
        // node.
        if (session == null || !session.isConnected() || session.getConnectedNode().equals(nodeId)) {
            responseListener.respondOk(session);
            return;
        }
        // The request is sent unchanged to the connected node, whose handler then finds the
        // channel there. The reply future passes through ResponseAwaitingRetry before the
        // callback, and directExecutor runs the callback on the completing thread.
        Futures.addCallback(communicationService.openQueue(request, session.getConnectedNode(), ClientSession.class)
                .transform(new ResponseAwaitingRetry<>(ClientSession.class)), new FutureCallback<ClientSession>() {
            @Override
            public void onSuccess(@Nullable final ClientSession result) {
                // A null result from the other node is passed on as is.
                responseListener.respondOk(result);
            }

            @Override
            public void onFailure(final Throwable t) {
                // The cause is dropped; the caller sees only FAILED.
                responseListener.respond(ResponseStatus.FAILED);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * @return the session of a client connected to this node, as far as its channel tells it.
     */
    private ClientSession connection(final String clientId, final Channel channel) {
        // A remote address that is not an InetSocketAddress gives a null IP instead of a failed
        // cast.
        final String ip = channel.remoteAddress() instanceof InetSocketAddress
                ? ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress() : null;
        final InetSocketAddress listener = (InetSocketAddress) channel.localAddress();
        final String username = channel.attr(ChannelAttributes.USERNAME).get();
        final byte[] password = channel.attr(ChannelAttributes.PASSWORD).get();
        final Long connectedAt = channel.attr(ChannelAttributes.CONNECTED_AT).get();
        final Boolean cleanStart = channel.attr(ChannelAttributes.CLEAN_START).get();
        final Integer keepAlive = channel.attr(ChannelAttributes.KEEP_ALIVE).get();
        // Missing attributes fall back to 0, false or null, and connectedAt fills both time
        // arguments. Example: with no CONNECTED_AT and no KEEP_ALIVE attribute, both times are 0
        // and keep-alive is 0. Password bytes are decoded as UTF-8.
        return new ClientSession(clientId, true, nodeId, connectedAt == null ? 0 : connectedAt, connectedAt == null ? 0 : connectedAt, 0,
                username, ip).withConnectionInfo(new ClientConnectionInfo(ip, cleanStart != null && cleanStart, username,
                password == null ? null : new String(password, StandardCharsets.UTF_8),
                mqttVersion(channel.attr(ChannelAttributes.PROTOCOL_VERSION).get()), keepAlive == null ? 0 : keepAlive,
                listener.getAddress().getHostAddress(), listener.getPort()));
    }

    private static String mqttVersion(@Nullable final ProtocolVersion version) {
        if (version == null) {
            return "Unknown";
        }
        // Every version other than 3.1 and 3.1.1 is labelled MQTT 5.0, so a new enum constant
        // would also show as 5.0 until it gets its own case.
        switch (version) {
            case MQTTv3_1:
                return "MQTT 3.1";
            case MQTTv3_1_1:
                return "MQTT 3.1.1";
            default:
                return "MQTT 5.0";
        }
    }
}
