/*
 * Adds several topic subscriptions for one client in one request, on the node that passes the
 * ownership check for the request's key. A false ownership result ends the method before the store
 * is called. Otherwise the store adds all topics asynchronously, and its result list is wrapped in
 * a SessionEntryList. That wrapped future is passed to sendResponse under the request's name.
 */
package app.replication;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.NotNull;

import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;

import client.request.SessionEntryList;

import store.ClientService;

import config.ClusterConfiguration;
import config.ConfigLoader;

import cluster.ClusterConfig;

import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import response.ResponseListener;

import session.ClientSessionSubscriptionBatchedAddRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ClientSessionSubscriptionBatchedAddHandler extends ResponsibleRequestHandler implements RequestReceiver<ClientSessionSubscriptionBatchedAddRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientSessionSubscriptionBatchedAddHandler.class);

    private final ClientService subscriberStore;

    @Inject
    ClientSessionSubscriptionBatchedAddHandler(final ClientService subscriberStore,
                                               final @ClusterConfigQualifier ClusterConfig clusterConfig,
                                               final @SecondaryQueue ClusterConfig secondaryClusterConfig,
                                               final ClusterConfiguration clusterConfiguration,
                                               final ConfigLoader configLoader) {

        // The replica count is read from the loaded config at construction.
        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount());
        this.subscriberStore = subscriberStore;
    }

    @Override
    public void receive(@NotNull final ClientSessionSubscriptionBatchedAddRequest request, @NotNull final ResponseListener response, @NotNull final String sender) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received client session subscription BATCHED ADD request for client {}", request.getClientId());

        // The check comes first, so a node that is not responsible adds none of the topics.
        if (!checkOwnership(request.getKey(), response, Void.class)) {
            return;
        }

        final var sessionEntryListFuture = subscriberStore.addSubscriptions(request.getClientId(), request.getTopics());

        // transformAsync with an immediate future has the same effect as a plain transform. The
        // wrap runs on the thread that completes the store future, and a failed store future
        // passes its failure through unchanged to sendResponse.
        final ListenableFuture<SessionEntryList> resultFuture =
                Futures.transformAsync(sessionEntryListFuture, sessionEntries -> Futures.immediateFuture(new SessionEntryList(sessionEntries)),
                        MoreExecutors.directExecutor());

        // The reply carries the wrapped SessionEntryList, not the store's raw result.
        sendResponse(resultFuture, response, request.getName());
    }

}
