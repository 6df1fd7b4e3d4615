/*
 * Adds one topic subscription for a client to the local TopicTree when this node owns the
 * request's owner id. After null checks and the ownership check, the future from addSingleTopic is
 * handed to the inherited sendResponse, which answers under the request's name. No shared group is
 * passed for this kind of add.
 */
package app.topictree;

import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import app.subscription.TopicTree;
import app.topictree.request.SingleTopicAddRequest;
import response.ResponseListener;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class SingleTopicAddHandler extends ResponsibleRequestHandler implements RequestReceiver<SingleTopicAddRequest> {

    private static final Logger log = LoggerFactory.getLogger(SingleTopicAddHandler.class);

    private final TopicTree topicTree;

    @Inject
    SingleTopicAddHandler(final TopicTree topicTree, final @ClusterConfigQualifier ClusterConfig primaryConfig,
                          final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
                          final ConfigLoader configLoader) {
        // The replica count is taken from the loaded configuration and passed up with both cluster
        // configs; checkOwnership below depends on what the base built from them.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.topicTree = topicTree;
    }

    @Override
    public void receive(final @NotNull SingleTopicAddRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // The null checks are outside any try, so a null argument throws NullPointerException out
        // of receive.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree ADD request for topic {}", request.getTopic());

        // This handler uses checkOwnership, not the replica or local variants that the replicate
        // and get handlers use. When the check returns false, nothing more is done here.
        if (!checkOwnership(request.getOwnerId(), response, Void.class)) {
            return;
        }

        // receive does not wait on the future itself; the reply follows from whatever the returned
        // future completes with.
        sendResponse(topicTree.addSingleTopic(
                request.getClientId(), request.getTopic(), request.getQos()),
                response, request.getName()
        );
    }
}
