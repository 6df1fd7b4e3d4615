/*
 * Looks up one client's subscriptions on the node that passes the local ownership check for the
 * client's key. When the check fails, the method returns without querying the store and without
 * forwarding anything. When it passes, the store's asynchronous lookup is sent under the request's
 * name. An exception thrown while starting the lookup or the send is logged and answers FAILED.
 */
package app.replication;

import com.google.inject.Inject;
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
import response.ResponseStatus;

import session.ClientSessionSubscriptionGetRequest;

import subscription.SubscriptionGetResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Returns all subscriptions of one client. It answers only on a node that passes the local
 * ownership check for the client's key.
 */
@LazySingleton
public class ClientSessionSubscriptionGetHandler extends ChannelRequestHandler implements RequestReceiver<ClientSessionSubscriptionGetRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientSessionSubscriptionGetHandler.class);

    private final ClientService clientSessionStore;

    @Inject
    ClientSessionSubscriptionGetHandler(final ClientService clientSessionStore,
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
    public void receive(@NotNull final ClientSessionSubscriptionGetRequest request, @NotNull final ResponseListener response, @NotNull final String sender) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received client session subscription GET request for client {}", request.getClientId());

        // Reads use the local ownership check, with SubscriptionGetResult as the response type.
        // When the check fails, nothing is looked up.
        if (!checkLocalOwnership(request.getKey(), response, SubscriptionGetResult.class)) {
            return;
        }

        // Because findSubscriptions is called inside the try block, a synchronous exception from
        // the store also answers FAILED. A future that fails later is left to sendResponse.
        try {
            sendResponse(clientSessionStore.findSubscriptions(request.getClientId()), response, request.getName());
        } catch (final Throwable t) {
            logger.error("Exceptions while handling client session subscription get request.", t);
            response.respond(ResponseStatus.FAILED);
        }

    }

}
