/*
 * Looks up one client's subscription to a topic in the local SubscriptionStore and returns it to
 * the caller. After null checks it verifies local ownership of the request's owner id with
 * SubscriptionHolder as the expected reply type. It then replies with the store's result directly;
 * any Throwable from the lookup becomes a logged FAILED reply.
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
import app.topictree.request.TopicGetRequest;
import response.ResponseListener;
import response.ResponseStatus;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class TopicGetHandler extends ResponsibleRequestHandler implements RequestReceiver<TopicGetRequest> {

    private final Logger log = LoggerFactory.getLogger(TopicGetHandler.class);

    private final SubscriptionStore subscriptionStore;

    @Inject
    TopicGetHandler(final SubscriptionStore subscriptionStore,
                    final @ClusterConfigQualifier ClusterConfig primaryConfig,
                    final @SecondaryQueue ClusterConfig secondaryConfig,
                    final ClusterConfiguration config,
                    final ConfigLoader configLoader) {
        // The loaded replica count and both cluster configs go to the base, from which
        // checkLocalOwnership is inherited.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void receive(final @NotNull TopicGetRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // These checks are outside the try, so a null argument throws NullPointerException out of
        // receive.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree GET request for topic: {}", request.getTopic());

        // When the check returns false, this handler sends nothing more and returns.
        if (!checkLocalOwnership(request.getOwnerId(), response, SubscriptionHolder.class)) {
            return;
        }

        try {
            // The store's result is sent as is, without wrapping, so the reply holds whatever
            // getSubscription returns for this client and topic.
            response.respondOk(subscriptionStore.getSubscription(request.getClientId(), request.getTopic()));
        } catch (Throwable throwable) {
            log.error("Exceptions while handling topic tree get request.", throwable);
            response.respond(ResponseStatus.FAILED);
        }
    }
}
