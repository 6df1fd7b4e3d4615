/*
 * Applies one subscription addition replicated from another node for one client. Before anything
 * is stored, checkReplicaOwnership must pass for the request's key. If it fails, the request is
 * forwarded by client id and nothing is applied locally. If it passes, the topic is added with the
 * request's vector clock and timestamp, and the store's future is sent back under the request's
 * name.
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

import session.ClientSessionSubscriptionAddReplicationRequest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ClientSessionSubscriptionReplicateAddHandler extends ChannelRequestHandler implements RequestReceiver<ClientSessionSubscriptionAddReplicationRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionSubscriptionReplicateAddHandler.class);

    private final ClientService clientSessionStore;

    @Inject
    ClientSessionSubscriptionReplicateAddHandler(final ClientService clientSessionStore,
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
    public void receive(final @NotNull ClientSessionSubscriptionAddReplicationRequest request, final @NotNull ResponseListener response, final @NotNull String sender) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received client session subscription REPLICATE ADD request for client {}", request.getClientId());

        // A failed replica check leads to forwardRequest with the client id, and the method
        // returns. The listener was already passed to the check, and this branch never calls
        // respond itself.
        if (!checkReplicaOwnership(request.getKey(), response, Void.class)) {
            forwardRequest(request.getClientId());
            return;
        }

        // The vector clock and timestamp from the request are handed to the store with the single
        // topic, unchanged.
        sendResponse(clientSessionStore.replicateAddSubscription(request.getClientId(), request.getTopic(), request.getVectorClock(), request.getTimestamp()), response, request.getName());

    }

}
