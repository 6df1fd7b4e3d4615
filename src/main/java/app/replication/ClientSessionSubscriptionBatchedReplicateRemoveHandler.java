/*
 * Applies a batch of subscription removals replicated from another node for one client. Before
 * anything is stored, checkReplicaOwnership must pass for the request's key. If it fails, the
 * request is forwarded by client id and nothing is removed locally. If it passes, the topics are
 * removed using the request's vector clock and timestamp, and the store's future is sent back
 * under the request's name.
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

import session.ClientSessionSubscriptionBatchedRemoveReplicationRequest;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ClientSessionSubscriptionBatchedReplicateRemoveHandler extends ChannelRequestHandler implements RequestReceiver<ClientSessionSubscriptionBatchedRemoveReplicationRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientSessionSubscriptionBatchedReplicateRemoveHandler.class);

    private final ClientService clientSessionStore;

    @Inject
    ClientSessionSubscriptionBatchedReplicateRemoveHandler(final ClientService clientSessionStore,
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
    public void receive(@NotNull final ClientSessionSubscriptionBatchedRemoveReplicationRequest request, @NotNull final ResponseListener response, @NotNull final String sender) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received client session subscription BATCHED REPLICATE REMOVE request for client {}", request.getClientId());

        // A failed replica check leads to forwardRequest with the client id, and the method
        // returns. The listener was already passed to the check, and this branch never calls
        // respond itself.
        if (!checkReplicaOwnership(request.getKey(), response, Void.class)) {
            forwardRequest(request.getClientId());
            return;
        }

        // The request's vector clock and timestamp go to the store unchanged, with all topics in
        // one call.
        sendResponse(clientSessionStore.replicateRemoveSubscriptions(request.getClientId(), request.getTopics(), request.getVectorClock(), request.getTimestamp()), response, request.getName());
    }
}
