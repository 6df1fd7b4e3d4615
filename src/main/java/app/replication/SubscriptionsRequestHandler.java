/*
 * Answers a request for those subscriptions of one client whose topic has a shared subscription.
 * receive passes straight to ExecutorRequestHandler, and getResponseType gives that base class the
 * set-of-Account response type. buildResponse reads the client's subscriptions synchronously from
 * the client service and keeps only the ones the shared subscription store finds a non-null entry
 * for. The result comes back as an already completed future.
 */
package app.replication;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import annotation.NotNull;

import store.ClientService;
import store.SharedSubscriptions;

import topic.Account;

import types.AccountTypes;

import config.ClusterConfiguration;
import config.ConfigLoader;

import cluster.ClusterConfig;

import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import response.ResponseListener;

import session.ClientSessionSharedSubscriptionGetRequest;

import app.request.ExecutorRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionsRequestHandler extends ExecutorRequestHandler<ClientSessionSharedSubscriptionGetRequest, ImmutableSet<Account>> {

    private final static Logger logger = LoggerFactory.getLogger(SubscriptionsRequestHandler.class);

    /**
     * Source of the client's full subscription set; despite its name, clientSessionStore below is
     * the shared subscription lookup.
     */
    @NotNull
    private final ClientService subscriptionStore;

    @NotNull
    private final SharedSubscriptions clientSessionStore;

    @Inject
    protected SubscriptionsRequestHandler(final @ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
                                          final @SecondaryQueue @NotNull ClusterConfig secondaryClusterConfig,
                                          final @NotNull ClusterConfiguration clusterConfiguration,
                                          final ConfigLoader configLoader,
                                          final @NotNull ClientService clientService,
                                          final @NotNull SharedSubscriptions clientSessionAssociationStore) {
        // The replica count is read once from the loaded config at construction.
        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), logger);
        subscriptionStore = clientService;
        clientSessionStore = clientSessionAssociationStore;
    }

    /**
     * This override adds no checks of its own; null checks, logging and ownership handling stay
     * with ExecutorRequestHandler.receive.
     */
    public void receive(final @NotNull ClientSessionSharedSubscriptionGetRequest request,
                              final @NotNull ResponseListener response,
                              final @NotNull String sender) {

        super.receive(request, response, sender);
    }

    @NotNull
    @Override
    public ListenableFuture<ImmutableSet<Account>> buildResponse(final @NotNull ClientSessionSharedSubscriptionGetRequest subscription,
                                                                    final @NotNull String sender) {

        // The store call is synchronous, so an exception from it is thrown out of buildResponse
        // rather than returned as a failed future.
        final ImmutableSet<Account> subscriptions = subscriptionStore.getClientSubscriptions(subscription.getClientId()).getSubscriptions();
        final ImmutableSet.Builder<Account> builder = ImmutableSet.builder();
        // For example, if a client has two subscriptions and only the first one's topic yields a
        // non-null shared subscription, the result is a one-element set. A client with no
        // subscriptions gives an empty set.
        for (Account s : subscriptions) {
            // keep only subscriptions whose topic has a shared subscription
            if (clientSessionStore.getSharedSubscription(s.getTopic()) != null) {
                builder.add(s);
            }

        }

        // The future is already completed when it is returned; all filtering happens on the
        // calling thread before this line.
        return Futures.immediateFuture(builder.build());
    }

    @NotNull
    @Override
    protected Class<ImmutableSet<Account>> getResponseType() {
        // Must match the element type returned by buildResponse.
        return AccountTypes.accountSetClass();
    }

}
