/*
 * Widens the base responsibility checks so this node also accepts a key when it holds a client
 * channel for it in the channel registry. The cluster configurations are consulted first, and the
 * registry is the fallback. When neither applies, the same NOT_RESPONSIBLE answer as the base
 * class is sent. forwardRequest sends a ClientDisconnectedRequest for a channel id to that id's
 * current owner through the communication service.
 */
package app.request;

import io.netty.channel.Channel;
import client.request.ClientDisconnectedRequest;
import cluster.ClusterConfig;
import app.cluster.transport.ClusterCommunicationService;
import config.ClusterConfiguration;
import limit.LimitProvider;
import response.ResponseListener;
import response.ResponseStatus;

import java.util.HashSet;
import java.util.Set;

/**
 * Request handler that also accepts requests for keys with a channel on this node.
 */
public abstract class ChannelRequestHandler extends ResponsibleRequestHandler {

    /**
     * Consulted only after the cluster configurations have not made this node responsible for a
     * key.
     */
    protected final LimitProvider channelRegistry;
    private final ClusterCommunicationService messageSender;

    protected ChannelRequestHandler(final ClusterConfig ownership, final ClusterConfig replication,
                                    final ClusterConfiguration localIdentity, final int replicaCount,
                                    final LimitProvider channelRegistry,
                                    final ClusterCommunicationService messageSender) {
        super(ownership, replication, localIdentity, replicaCount);
        this.channelRegistry = channelRegistry;
        this.messageSender = messageSender;
    }

    /**
     * Unlike the base version, this always builds the full candidate set and has no replica fast
     * path. It then falls back to the channel registry before answering NOT_RESPONSIBLE.
     */
    @Override
    protected <T> boolean checkReplicaOwnership(final String key, final ResponseListener responseListener,
                                                final Class<T> responseType) {
        final Set<String> candidates = new HashSet<>();
        candidates.addAll(ownership.getReplicas(key, replicaCount));
        candidates.addAll(replication.getReplicas(key, replicaCount));
        candidates.add(replication.getOwner(key));
        // Removing the current owner means the owner itself passes here only when it holds a live
        // channel for the key.
        candidates.remove(ownership.getOwner(key));
        if (candidates.contains(localIdentity.getNodeId())) {
            return true;
        }
        final Channel channel = channelRegistry.getChannel(key);
        // A registered but inactive channel counts as no channel, so the request is refused.
        if (channel != null && channel.isActive()) {
            return true;
        } else {
            // Void response types get the status-only reply, and all other types get the variant
            // with a null payload.
            if (responseType.equals(Void.class)) {
                responseListener.respond(ResponseStatus.NOT_RESPONSIBLE);
            } else {
                responseListener.respond(ResponseStatus.NOT_RESPONSIBLE, null);
            }
            return false;
        }
    }

    protected void forwardRequest(final String channelId) {
        final ClientDisconnectedRequest request = new ClientDisconnectedRequest(channelId, localIdentity.getNodeId(), true, Long.MAX_VALUE);
        // The request is addressed to the ownership owner of the channel id, not to any replica.
        messageSender.openQueue(request, ownership.getOwner(channelId), Void.class);
    }

    @Override
    protected <T> boolean checkLocalOwnership(final String key, final ResponseListener responseListener,
                                              final Class<T> responseType) {
        // Accepts the owner, any ownership replica, or a node whose registry reports the key as
        // connected. This last test uses isConnected rather than checking whether the channel is
        // active.
        if (ownership.getOwner(key).equals(localIdentity.getNodeId())) {
            return true;
        } else if (ownership.getReplicas(key, replicaCount).contains(localIdentity.getNodeId())) {
            return true;
        } else if (channelRegistry.isConnected(key)) {
            return true;
        } else {
            if (responseType.equals(Void.class)) {
                responseListener.respond(ResponseStatus.NOT_RESPONSIBLE);
            } else {
                responseListener.respond(ResponseStatus.NOT_RESPONSIBLE, null);
            }
            return false;
        }
    }
}
