/*
 * Answers a request for one client's session with what ClientSessions.get returns for its id, on a
 * node that passes the local ownership check. Unlike the connect and disconnect handlers it calls
 * checkLocalOwnership rather than checkOwnership.
 */
package control;

import annotation.NotNull2;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import client.model.ClientSession;
import client.request.ClientSessionGetRequest;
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
 * On the owner or a replica of a client id: answers the client's session, or null if there is none.
 */
@LazySingleton
public class ClientSessionGetHandler extends ResponsibleRequestHandler implements RequestReceiver<ClientSessionGetRequest> {

    private final ClientSessions sessions;

    @Inject
    public ClientSessionGetHandler(final ClientSessions sessions, final @ClusterConfigQualifier ClusterConfig primaryConfig,
                               final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
                               final ConfigLoader configLoader) {
        // The replica count is read once from the loaded configuration and handed to the base
        // class with both cluster configs.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.sessions = sessions;
    }

    @Override
    public void receive(@NotNull2 final ClientSessionGetRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // The answer type ClientSession is passed with the listener; if the check returns false,
        // no lookup is made and this method sends nothing, so a node that fails the check never
        // reads its session store.
        if (checkLocalOwnership(request.getClientId(), responseListener, ClientSession.class)) {
            responseListener.respondOk(sessions.get(request.getClientId()));
        }
    }
}
