/*
 * Adds a batch of topics for one client to the local TopicTree and replies with a BatchAddResult.
 * Each topic's key, built by TopicUtils.firstSegments from the topic and the configured
 * distribution level, must pass checkOwnership before anything is added. Then addTopics runs, and
 * its result is wrapped into a BatchAddResult for the inherited sendResponse.
 */
package app.topictree;

import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import config.ConfigReader;
import app.providers.TopicUtils;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import app.services.TopicWrapper;
import app.subscription.TopicTree;
import app.topictree.request.BatchAddResult;
import app.topictree.request.TopicBatchAddRequest;
import response.ResponseListener;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class TopicBatchAddHandler extends ResponsibleRequestHandler implements RequestReceiver<TopicBatchAddRequest> {

    private static final Logger log = LoggerFactory.getLogger(TopicBatchAddHandler.class);

    private final @NotNull TopicTree topicTree;
    /**
     * Read once from topic-tree.distribution-level at construction and used only to build the
     * ownership key of each topic.
     */
    private final int distributionLevel;

    @Inject
    TopicBatchAddHandler(final @NotNull TopicTree topicTree,
                         final @ClusterConfigQualifier @NotNull ClusterConfig primaryConfig,
                         final @SecondaryQueue @NotNull ClusterConfig secondaryConfig,
                         final @NotNull ClusterConfiguration config,
                         final ConfigLoader configLoader,
                         final ConfigReader configReader) {

        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.topicTree = topicTree;
        this.distributionLevel = configReader.getInt("topic-tree.distribution-level");
    }

    @Override
    public void receive(final @NotNull TopicBatchAddRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // The null checks are outside any try, so null arguments throw NullPointerException out of
        // receive.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree BATCHED ADD request for client {}", request.getClientId());

        // Every topic is checked before addTopics is called. The first topic that fails ends the
        // request with nothing added, and the remaining topics are left unchecked.
        for (final TopicWrapper topicWrapper : request.getTopics()) {
            if (!checkOwnership(TopicUtils.firstSegments(topicWrapper.getTopic().getValue(),
                    distributionLevel), response, Void.class)) {
                return;
            }
        }

        // With directExecutor, the wrapping runs on whichever thread completes addTopics. If the
        // addTopics future fails, the lambda is skipped and the same failure reaches sendResponse.
        sendResponse(Futures.transformAsync(topicTree.addTopics(request.getClientId(), request.getTopics()),
                subscriptionResults -> {
                    // Wrapping the results cannot itself wait on anything, so an already completed
                    // future is returned.
                    return Futures.immediateFuture(new BatchAddResult(subscriptionResults));
                }, MoreExecutors.directExecutor()), response, request.getName());
    }
}
