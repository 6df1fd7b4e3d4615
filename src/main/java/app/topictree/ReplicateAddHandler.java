/*
 * Applies, on a replica node, one subscription that was added elsewhere. After null checks it may
 * verify that this node holds a replica for the request's owner id. It then writes the
 * subscription, with client id, topic, filter, QoS and shared group, into the SubscriptionStore
 * and acknowledges. Any failure in the store becomes a FAILED reply.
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
import app.topictree.request.ReplicateAddRequest;
import response.ResponseListener;
import response.ResponseStatus;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ReplicateAddHandler extends ResponsibleRequestHandler implements RequestReceiver<ReplicateAddRequest> {

    private static final Logger log = LoggerFactory.getLogger(ReplicateAddHandler.class);

    private final SubscriptionStore subscriptionStore;

    @Inject
    ReplicateAddHandler(final SubscriptionStore subscriptionStore,
                        final @ClusterConfigQualifier ClusterConfig primaryConfig,
                        final @SecondaryQueue ClusterConfig secondaryConfig,
                        final ClusterConfiguration config,
                        final ConfigLoader configLoader) {

        // The replica count from the loaded configuration is handed to the
        // ResponsibleRequestHandler base together with both cluster configs; the ownership check
        // used below comes from that base.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public void receive(final @NotNull ReplicateAddRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree REPLICATE ADD request for topic {}", request.getTopic());

        // wildcard filters skip the replica ownership check
        if (!TopicUtils.hasWildcard(request.getTopicFilter())) {
            // Void.class is the response type given to the check. When the check returns false,
            // this handler sends nothing itself and simply returns.
            if (!checkReplicaOwnership(request.getOwnerId(), response, Void.class)) {
                return;
            }
        }

        try {
            // The write is synchronous, so acknowledge runs only after the store call has returned
            // without throwing.
            subscriptionStore.replicateSubscription(request.getClientId(), request.getTopic(), request.getTopicFilter(),
                    request.getQos(), request.getSharedGroup());
            response.acknowledge();
        } catch (Throwable throwable) {
            // The catch is on Throwable, not Exception, so Errors raised by the store are also
            // logged and answered FAILED.
            log.error("Exceptions while handling topic tree replicate add request.", throwable);
            response.respond(ResponseStatus.FAILED);
        }
    }
}
