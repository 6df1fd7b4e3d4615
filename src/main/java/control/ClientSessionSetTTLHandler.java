/*
 * Sets the time to live of one client's session on the node that owns its id, through
 * ClientSessions.setTtl with the value the request carries, then acknowledges without a payload.
 * The ownership check of ResponsibleRequestHandler gates the change.
 */
package control;

import annotation.NotNull2;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import client.request.ClientSessionSetTTLRequest;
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
 * On the owner of a client id: sets the seconds that the session outlives a disconnect.
 */
@LazySingleton
public class ClientSessionSetTTLHandler extends ResponsibleRequestHandler implements RequestReceiver<ClientSessionSetTTLRequest> {

    private final ClientSessions sessions;

    @Inject
    public ClientSessionSetTTLHandler(final ClientSessions sessions, final @ClusterConfigQualifier ClusterConfig primaryConfig,
                                  final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
                                  final ConfigLoader configLoader) {
        // The replica count comes from the loaded configuration, read once at construction.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.sessions = sessions;
    }

    @Override
    public void receive(@NotNull2 final ClientSessionSetTTLRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // If the check returns false, the TTL stays as it was and this method sends no answer
        // itself; Void is passed since success carries no payload.
        if (checkOwnership(request.getClientId(), responseListener, Void.class)) {
            sessions.setTtl(request.getClientId(), request.getTtl());
            responseListener.acknowledge();
        }
    }
}
