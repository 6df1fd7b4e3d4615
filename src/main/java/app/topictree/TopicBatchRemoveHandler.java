/*
 * Removes a batch of topics for one client from the local TopicTree. Each removal's topic first
 * yields an ownership key through TopicUtils.firstSegments and the configured distribution level,
 * and that key must pass checkOwnership. Only when all keys pass is removeTopics called, and its
 * future goes to the inherited sendResponse, which replies under the request's name.
 */
package app.topictree;

import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import app.messages.TopicRemoval;
import config.ConfigReader;
import app.providers.TopicUtils;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import app.subscription.TopicTree;
import app.topictree.request.TopicBatchRemoveRequest;
import response.ResponseListener;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class TopicBatchRemoveHandler extends ResponsibleRequestHandler implements RequestReceiver<TopicBatchRemoveRequest> {

    private static final Logger log = LoggerFactory.getLogger(TopicBatchRemoveHandler.class);

    private final @NotNull TopicTree topicTree;
    /**
     * Read once from topic-tree.distribution-level when the handler is built. It is used only to
     * derive each removal's ownership key.
     */
    private final int distributionLevel;

    @Inject
    TopicBatchRemoveHandler(final @NotNull TopicTree topicTree,
                            final @ClusterConfigQualifier @NotNull ClusterConfig primaryConfig,
                            final @SecondaryQueue @NotNull ClusterConfig secondaryConfig,
                            final @NotNull ClusterConfiguration config,
                            final @NotNull ConfigLoader configLoader,
                            final @NotNull ConfigReader configReader) {
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.topicTree = topicTree;
        this.distributionLevel = configReader.getInt("topic-tree.distribution-level");
    }

    @Override
    public void receive(final @NotNull TopicBatchRemoveRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // Null arguments throw out of receive here, since no try surrounds these checks.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree BATCHED REMOVE request for client {}", request.getClientId());

        for (final TopicRemoval topicRemoval : request.getTopics()) {
            // The first removal whose key fails checkOwnership ends the request. Nothing has been
            // removed by then, because removal only starts after the loop.
            if (!checkOwnership(TopicUtils.firstSegments(topicRemoval.getTopic(),
                    distributionLevel), response, Void.class)) {
                return;
            }
        }

        // The whole list is passed in one call, and receive does not wait on the resulting future
        // itself.
        sendResponse(topicTree.removeTopics(request.getClientId(), request.getTopics()),
                response, request.getName());
    }
}
