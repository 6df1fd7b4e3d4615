/*
 * Applies, on a replica node, a batch of topic removals for one client. Each removal's topic is
 * validated and its ownership key is checked against the replica ranges before anything is
 * touched. Only then is the whole list passed to TopicTree.replicateRemoveTopics and the caller
 * acknowledged. A failure in that call is reported through ErrorReporter and answered FAILED.
 */
package app.topictree;

import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import errors.ErrorReporter;
import app.messages.TopicRemoval;
import config.ConfigReader;
import app.providers.TopicUtils;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import app.subscription.TopicTree;
import app.topictree.request.ReplicateBatchRemoveRequest;
import response.ResponseListener;
import response.ResponseStatus;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

@LazySingleton
public class ReplicateBatchRemoveHandler extends ResponsibleRequestHandler implements RequestReceiver<ReplicateBatchRemoveRequest> {

    private static final Logger log = LoggerFactory.getLogger(ReplicateBatchRemoveHandler.class);

    private final @NotNull TopicTree topicTree;
    /**
     * Read once from topic-tree.distribution-level when the handler is built. Together with each
     * removal's topic, it gives TopicUtils.firstSegments the key that must pass the replica
     * ownership check.
     */
    private final int distributionLevel;

    @Inject
    ReplicateBatchRemoveHandler(final @NotNull TopicTree topicTree,
                                final @ClusterConfigQualifier @NotNull ClusterConfig primaryConfig,
                                final @SecondaryQueue @NotNull ClusterConfig secondaryConfig,
                                final @NotNull ClusterConfiguration config, final @NotNull ConfigLoader configLoader,
                                final @NotNull ConfigReader configReader) {
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.topicTree = topicTree;
        this.distributionLevel = configReader.getInt("topic-tree.distribution-level");
    }

    @Override
    public void receive(final @NotNull ReplicateBatchRemoveRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // The null checks come before the try, so a null argument is thrown out of receive as
        // NullPointerException, not turned into a reply.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree REPLICATE BATCHED REMOVE request for client {}", request.getClientId());

        for (final TopicRemoval topicRemoval : request.getTopics()) {
            // An empty topic raises IllegalStateException from outside the try, which the
            // dispatcher answers FAILED; nothing has been removed yet, removal starts after the loop.
            checkState(!topicRemoval.getTopic().isEmpty(),
                    "Received empty topic in REPLICATE BATCHED REMOVE request");

            // The first removal whose key fails the replica check ends the request. The remaining
            // removals are neither checked nor applied, so the batch is never applied in part.
            if (!checkReplicaOwnership(TopicUtils.firstSegments(topicRemoval.getTopic(),
                    distributionLevel), response, Void.class)) {
                return;
            }
        }

        try {
            // The removals are passed in one call as received. Since the call is synchronous,
            // acknowledge means the tree call has finished.
            topicTree.replicateRemoveTopics(request.getClientId(), request.getTopics());

            response.acknowledge();
        } catch (Throwable throwable) {
            ErrorReporter.report("Exceptions while handling topic tree replicate batched remove request.",
                    throwable);
            // Reached for any Throwable from the tree, Errors included, after ErrorReporter has
            // recorded it.
            response.respond(ResponseStatus.FAILED);
        }
    }
}
