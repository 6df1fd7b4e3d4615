/*
 * Answers which subscribers match a topic filter within a shared group, using the local
 * SubscriptionStore. After null checks it verifies local ownership of the owner id. It then looks
 * up the subscribers and replies with them wrapped in a SubscriberFilterGetResponse. Any Throwable
 * from the lookup becomes a logged FAILED reply.
 */
package app.topictree;

import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import app.providers.SubscriptionHolder;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import app.subscription.SubscriptionStore;
import app.topictree.request.SubscriberFilterGetRequest;
import app.topictree.request.SubscriberFilterGetResponse;
import response.ResponseListener;
import response.ResponseStatus;

import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class SubscriberFilterGetHandler extends ResponsibleRequestHandler implements RequestReceiver<SubscriberFilterGetRequest> {

    private static final Logger log = LoggerFactory.getLogger(SubscriberFilterGetHandler.class);

    private final @NotNull SubscriptionStore subscriptionStore;

    @Inject
    public SubscriberFilterGetHandler(final @ClusterConfigQualifier @NotNull ClusterConfig primaryConfig,
                                      final @SecondaryQueue @NotNull ClusterConfig secondaryConfig,
                                      final @NotNull ClusterConfiguration config, final @NotNull ConfigLoader configLoader,
                                      final @NotNull SubscriptionStore subscriptionStore) {
        // The base receives both cluster configs, the cluster configuration and the loaded replica
        // count; checkLocalOwnership is inherited from it.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void receive(final @NotNull SubscriberFilterGetRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // These checks sit before the try, so null arguments throw out of receive and do not
        // produce a FAILED reply.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree GET subscriber filter request for topic filter: {}", request.getTopicFilter());

        // SubscriberFilterGetResponse.class is given as the expected reply type. When the check
        // returns false, this handler sends nothing further.
        if (!checkLocalOwnership(request.getOwnerId(), response, SubscriberFilterGetResponse.class)) {
            return;
        }

        try {
            // The lookup is synchronous, and the result is an ImmutableSet, so the reply carries a
            // set that cannot change after it is built.
            ImmutableSet<SubscriptionHolder> subscribers = subscriptionStore
                    .getSubscribers(request.getTopicFilter(), request.getSharedGroup());
            response.respondOk(new SubscriberFilterGetResponse(subscribers));
        } catch (Throwable throwable) {
            // The catch is on Throwable, so Errors thrown by the store are answered FAILED like
            // ordinary exceptions.
            log.error("Exceptions while handling topic tree get subscriber with topic filter request.", throwable);
            response.respond(ResponseStatus.FAILED);
        }
    }
}
