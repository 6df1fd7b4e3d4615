/*
 * Removes several topic subscriptions for one client in one request, on the node that passes the
 * ownership check for the request's key. A false ownership result ends the method before the store
 * is called. Otherwise the store's asynchronous batch removal is passed directly to sendResponse
 * under the request's name, with no wrapping of the result.
 */
package app.replication;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.NotNull;

import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;

import store.ClientService;

import config.ClusterConfiguration;
import config.ConfigLoader;

import cluster.ClusterConfig;

import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import response.ResponseListener;

import session.ClientSessionSubscriptionBatchedRemoveRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ClientSessionSubscriptionBatchedRemoveHandler extends ResponsibleRequestHandler implements RequestReceiver<ClientSessionSubscriptionBatchedRemoveRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientSessionSubscriptionBatchedRemoveHandler.class);

    private final ClientService subscriberStore;

    @Inject
    ClientSessionSubscriptionBatchedRemoveHandler(final ClientService subscriberStore,
                                                  final @ClusterConfigQualifier ClusterConfig clusterConfig,
                                                  final @SecondaryQueue ClusterConfig secondaryClusterConfig,
                                                  final ClusterConfiguration clusterConfiguration,
                                                  final ConfigLoader configLoader) {

        // The replica count is read from the loaded config at construction.
        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount());
        this.subscriberStore = subscriberStore;
    }

    @Override
    public void receive(@NotNull final ClientSessionSubscriptionBatchedRemoveRequest request, @NotNull final ResponseListener response, @NotNull final String sender) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received client session subscription BATCHED REMOVE request for client {}", request.getClientId());

        // The check runs before the store call, so a node that fails it removes none of the listed
        // topics.
        if (!checkOwnership(request.getKey(), response, Void.class)) {
            return;
        }

        // All topics go to the store in one call rather than one request per topic.
        sendResponse(subscriberStore.removeSubscriptions(request.getClientId(), request.getTopics()), response, request.getName());
    }

}
