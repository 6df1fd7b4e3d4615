/*
 * Applies one session state sent for replication, through ClientSessions.replicated, once
 * checkReplicaOwnership passes, and acknowledges it without a payload. It shares the constructor
 * wiring of the other session handlers: two cluster configs, the cluster configuration and the
 * replica count.
 */
package control;

import annotation.NotNull2;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import client.request.ClientSessionReplicationRequest;
import cluster.ClusterConfig;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import config.ConfigLoader;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import response.ResponseListener;
import session.ClientSessions;

import javax.inject.Inject;

/**
 * On a replica of a client id: keeps the state of the session that the owner sent.
 */
@LazySingleton
public class ClientSessionReplicationHandler extends ResponsibleRequestHandler implements RequestReceiver<ClientSessionReplicationRequest> {

    private final ClientSessions sessions;

    @Inject
    public ClientSessionReplicationHandler(final ClientSessions sessions, final @ClusterConfigQualifier ClusterConfig primaryConfig,
                                       final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
                                       final ConfigLoader configLoader) {
        // The replica count is read once, when the handler is built, from the loaded
        // configuration.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.sessions = sessions;
    }

    @Override
    public void receive(@NotNull2 final ClientSessionReplicationRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // When the replica check returns false, the state is not applied and no acknowledgement is
        // sent from here; Void is passed since success carries no payload.
        if (checkReplicaOwnership(request.getClientId(), responseListener, Void.class)) {
            sessions.replicated(request);
            responseListener.acknowledge();
        }
    }
}
