/*
 * On the node that owns a client id, records that the client connected and answers with the
 * Boolean that ClientSessions.connect returns. Whether this node acts at all is decided by the
 * ownership check inherited from ResponsibleRequestHandler, which runs before any session change.
 */
package control;

import annotation.NotNull2;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import client.request.ClientConnectedRequest;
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
 * On the owner of a client id: the client connected to the node that the request names; answers whether its session was present.
 */
@LazySingleton
public class ClientConnectedHandler extends ResponsibleRequestHandler implements RequestReceiver<ClientConnectedRequest> {

    private final ClientSessions sessions;

    @Inject
    public ClientConnectedHandler(final ClientSessions sessions, final @ClusterConfigQualifier ClusterConfig primaryConfig,
                              final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
                              final ConfigLoader configLoader) {
        // The replica count is read from the loaded configuration once, when the handler is built,
        // and handed to the base class with both cluster configs.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.sessions = sessions;
    }

    @Override
    public void receive(@NotNull2 final ClientConnectedRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // checkOwnership gets the listener and the answer type Boolean; when it returns false this
        // method sends no answer of its own and the session store is not touched.
        if (checkOwnership(request.getClientId(), responseListener, Boolean.class)) {
            responseListener.respondOk(sessions.connect(request));
        }
    }
}
