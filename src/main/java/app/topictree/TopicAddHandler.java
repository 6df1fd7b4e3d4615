/*
 * Adds one topic subscription for a client, with QoS and shared group, to the local TopicTree when
 * this node owns the request's owner id. After null checks and checkOwnership, the future from
 * addTopic goes to the inherited sendResponse, which replies under the request's name.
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
import app.topictree.request.TopicAddRequest;
import response.ResponseListener;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class TopicAddHandler extends ResponsibleRequestHandler implements RequestReceiver<TopicAddRequest> {

    private final Logger log = LoggerFactory.getLogger(TopicAddHandler.class);

    private final TopicTree topicTree;

    @Inject
    TopicAddHandler(final TopicTree topicTree, final @ClusterConfigQualifier ClusterConfig primaryConfig,
                    final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
                    final ConfigLoader configLoader) {
        // The replica count comes from the loaded configuration and is handed up with both cluster
        // configs; checkOwnership is inherited from that base.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.topicTree = topicTree;
    }

    @Override
    public void receive(final @NotNull TopicAddRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // These checks run before the ownership check and outside any try, so null arguments throw
        // out of receive.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree ADD request for topic {}", request.getTopic());

        // Void.class is the reply type given to the check. When the check returns false, this
        // handler returns without calling the tree.
        if (!checkOwnership(request.getOwnerId(), response, Void.class)) {
            return;
        }

        // Unlike the single-topic add, this one passes the shared group. receive does not block on
        // the returned future.
        sendResponse(topicTree.addTopic(
                request.getClientId(), request.getTopic(), request.getQos(), request.getSharedGroup()),
                response, request.getName()
        );
    }
}
