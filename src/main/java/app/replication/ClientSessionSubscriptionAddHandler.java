/*
 * Adds one topic subscription for one client, on the node that passes the ownership check for the
 * request's key. After the null checks, checkOwnership gets the key, the listener and Void.class;
 * a false result ends the method before the store is touched. Otherwise the store's asynchronous
 * add is passed to sendResponse under the request's name.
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

import session.ClientSessionSubscriptionAddRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ClientSessionSubscriptionAddHandler extends ResponsibleRequestHandler implements RequestReceiver<ClientSessionSubscriptionAddRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientSessionSubscriptionAddHandler.class);

    private final ClientService subscriberStore;

    @Inject
    ClientSessionSubscriptionAddHandler(final ClientService subscriberStore,
                                        final @ClusterConfigQualifier ClusterConfig clusterConfig,
                                        final @SecondaryQueue ClusterConfig secondaryClusterConfig,
                                        final ClusterConfiguration clusterConfiguration,
                                        final ConfigLoader configLoader) {

        // The replica count is taken from the loaded config at construction.
        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount());
        this.subscriberStore = subscriberStore;
    }

    @Override
    public void receive(@NotNull final ClientSessionSubscriptionAddRequest request, @NotNull final ResponseListener response, @NotNull final String sender) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received client session subscription ADD request for client {}", request.getClientId());

        // Ownership is checked before any store call, so a node that fails the check never changes
        // this client's subscriptions.
        if (!checkOwnership(request.getKey(), response, Void.class)) {
            return;
        }

        // The store future goes to sendResponse as it is; how a failed add is answered is left to
        // the base handler.
        sendResponse(subscriberStore.addSubscription(request.getClientId(), request.getTopic()), response, request.getName());
    }

}
