/*
 * Applies a replicated removal of every subscription of one client. Before anything is removed,
 * checkReplicaOwnership must pass for the request's key. If it fails, the request is forwarded by
 * client id and the local subscriptions stay as they are. If it passes, the store removes all of
 * them using the request's vector clock and timestamp, and the resulting future is sent back under
 * the request's name.
 */
package app.replication;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.NotNull;

import app.cluster.transport.ClusterCommunicationService;
import app.request.ChannelRequestHandler;
import app.request.RequestReceiver;

import limit.LimitProvider;

import store.ClientService;

import config.ClusterConfiguration;
import config.ConfigLoader;

import cluster.ClusterConfig;

import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import response.ResponseListener;

import session.ClientSessionSubscriptionRemoveAllReplicationRequest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ClientSessionSubscriptionReplicateRemoveAllHandler extends ChannelRequestHandler implements RequestReceiver<ClientSessionSubscriptionRemoveAllReplicationRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionSubscriptionReplicateRemoveAllHandler.class);

    private final ClientService clientSessionStore;

    @Inject
    ClientSessionSubscriptionReplicateRemoveAllHandler(final ClientService clientSessionStore,
                                                       final @ClusterConfigQualifier ClusterConfig clusterConfig,
                                                       final @SecondaryQueue ClusterConfig secondaryClusterConfig,
                                                       final ClusterConfiguration clusterConfiguration,
                                                       final ConfigLoader configLoader,
                                                       final LimitProvider limitProvider,
                                                       final ClusterCommunicationService clusterCommunicationService) {
        // The replica count read from the loaded config, the limit provider and the cluster
        // communication service all go to the base handler at construction.
        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), limitProvider, clusterCommunicationService);
        this.clientSessionStore = clientSessionStore;
    }

    @Override
    public void receive(final @NotNull ClientSessionSubscriptionRemoveAllReplicationRequest request, final @NotNull ResponseListener response, final @NotNull String sender) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received client session subscription REPLICATE REMOVE ALL request for client {}", request.getClientId());

        // A failed replica check leads to forwardRequest with the client id, and the method
        // returns. The listener was already passed to the check, and this branch never calls
        // respond itself.
        if (!checkReplicaOwnership(request.getKey(), response, Void.class)) {
            forwardRequest(request.getClientId());
            return;
        }

        // No topic is passed here, only the client id, vector clock and timestamp, so the store
        // call covers all of the client's subscriptions.
        sendResponse(clientSessionStore.replicateRemoveAllSubscriptions(request.getClientId(), request.getVectorClock(), request.getTimestamp()), response, request.getName());

    }

}
