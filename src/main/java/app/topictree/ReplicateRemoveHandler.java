/*
 * Applies, on a replica node, one subscription removal made elsewhere. After null checks it may
 * verify that this node replicates the request's owner id. It then removes the subscription for
 * the client, topic and shared group from the SubscriptionStore and acknowledges; any Throwable
 * becomes a logged FAILED reply.
 */
package app.topictree;

import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import app.providers.TopicUtils;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import app.subscription.SubscriptionStore;
import app.topictree.request.ReplicateRemoveRequest;
import response.ResponseListener;
import response.ResponseStatus;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ReplicateRemoveHandler extends ResponsibleRequestHandler implements RequestReceiver<ReplicateRemoveRequest> {

    private static final Logger log = LoggerFactory.getLogger(ReplicateRemoveHandler.class);

    private final @NotNull SubscriptionStore subscriptionStore;

    @Inject
    ReplicateRemoveHandler(final @NotNull SubscriptionStore subscriptionStore,
                           final @ClusterConfigQualifier @NotNull ClusterConfig primaryConfig,
                           final @SecondaryQueue @NotNull ClusterConfig secondaryConfig,
                           final @NotNull ClusterConfiguration config,
                           final @NotNull ConfigLoader configLoader) {
        // The replica count from the loaded configuration and both cluster configs go to the base,
        // which provides checkReplicaOwnership.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void receive(final @NotNull ReplicateRemoveRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // These checks run outside the try, so a null argument escapes receive as
        // NullPointerException.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree REPLICATE REMOVE request for topic {}", request.getTopic());

        // wildcard filters skip the replica ownership check
        if (!TopicUtils.hasWildcard(request.getTopicFilter())) {
            // A false result ends the request here with no further reply from this handler;
            // Void.class is the expected response type.
            if (!checkReplicaOwnership(request.getOwnerId(), response, Void.class)) {
                return;
            }
        }

        try {
            // The topic filter only decides whether the ownership check runs. The removal itself
            // is keyed by client id, topic and shared group, and the QoS is not used at all.
            subscriptionStore.replicateRemoveSubscription(request.getClientId(), request.getTopic(),
                    request.getSharedGroup());
            response.acknowledge();
        } catch (Throwable throwable) {
            log.error("Exceptions while handling topic tree replicate remove request.", throwable);
            // The catch covers Throwable, so even Errors from the store are answered FAILED
            // instead of leaving the caller without a reply.
            response.respond(ResponseStatus.FAILED);
        }
    }
}
