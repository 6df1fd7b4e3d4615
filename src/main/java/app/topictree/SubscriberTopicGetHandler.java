/*
 * Answers which subscribers hold a subscription to a concrete topic within a shared group, using
 * the local SubscriptionStore. After null checks it verifies that this node locally owns the
 * request's owner id. It then calls getTopicSubscribers and replies with the set wrapped in a
 * SubscriberTopicGetResponse, while failures become a logged FAILED reply.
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
import app.topictree.request.SubscriberTopicGetRequest;
import app.topictree.request.SubscriberTopicGetResponse;
import response.ResponseListener;
import response.ResponseStatus;

import com.google.common.collect.ImmutableSet;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class SubscriberTopicGetHandler extends ResponsibleRequestHandler implements RequestReceiver<SubscriberTopicGetRequest> {

    private static final Logger log = LoggerFactory.getLogger(SubscriberTopicGetHandler.class);

    private final @NotNull SubscriptionStore subscriptionStore;

    @Inject
    public SubscriberTopicGetHandler(final @ClusterConfigQualifier @NotNull ClusterConfig primaryConfig,
                                     final @SecondaryQueue @NotNull ClusterConfig secondaryConfig,
                                     final @NotNull ClusterConfiguration config, final @NotNull ConfigLoader configLoader,
                                     final @NotNull SubscriptionStore subscriptionStore) {
        // Both cluster configs, the cluster configuration and the replica count from the loaded
        // configuration go to the base, which supplies checkLocalOwnership.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void receive(final @NotNull SubscriberTopicGetRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // The checks run outside the try, so a null argument escapes receive as
        // NullPointerException instead of a FAILED reply.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");


        log.trace("Received topic tree GET subscriber topic request for topic: {}", request.getTopic());

        // The reply class is passed so the check knows the expected response type. A false result
        // ends the request here, with no further reply from this handler.
        if (!checkLocalOwnership(request.getOwnerId(), response, SubscriberTopicGetResponse.class)) {
            return;
        }

        // Any Throwable from the store, Errors included, is logged and turned into a FAILED reply
        // rather than escaping receive.
        try {
            // Unlike the filter handler, this looks up subscribers of one topic rather than a
            // filter. The result is an ImmutableSet, so the reply cannot change once it is built.
            ImmutableSet<SubscriptionHolder> subscribers = subscriptionStore
                    .getTopicSubscribers(request.getTopic(), request.getSharedGroup());
            response.respondOk(new SubscriberTopicGetResponse(subscribers));
        } catch (Throwable throwable) {
            log.error("Exceptions while handling topic tree get subscriber for topic request.", throwable);
            response.respond(ResponseStatus.FAILED);
        }
    }
}
