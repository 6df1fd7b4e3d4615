/*
 * Applies, on a replica node, a batch of topic subscriptions added for one client. Every topic is
 * validated and its ownership key is checked before any change is made. Only when all topics pass
 * are they handed together to TopicTree.replicateAddTopics, after which the caller is
 * acknowledged. Failures in that call are reported through ErrorReporter and answered FAILED.
 */
package app.topictree;

import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import errors.ErrorReporter;
import config.ConfigReader;
import app.providers.TopicUtils;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import app.services.TopicWrapper;
import app.subscription.TopicTree;
import app.topictree.request.ReplicateBatchAddRequest;
import response.ResponseListener;
import response.ResponseStatus;

import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class ReplicateBatchAddHandler extends ResponsibleRequestHandler implements RequestReceiver<ReplicateBatchAddRequest> {

    private static final Logger log = LoggerFactory.getLogger(ReplicateBatchAddHandler.class);

    private final @NotNull TopicTree topicTree;
    /**
     * Read once from topic-tree.distribution-level at construction. It is passed with each topic
     * to TopicUtils.firstSegments to build the key whose replica ownership is checked, so a
     * changed setting only takes effect in a new instance.
     */
    private final int distributionLevel;

    @Inject
    ReplicateBatchAddHandler(final @NotNull TopicTree topicTree,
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
    public void receive(final @NotNull ReplicateBatchAddRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // These null checks run before the loop and outside the try, so a null argument throws
        // NullPointerException out of receive.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received topic tree REPLICATE BATCHED ADD request for client {}", request.getClientId());

        // The loop only checks and changes nothing, so returning from inside it leaves the topic
        // tree untouched.
        for (final TopicWrapper topicWrapper : request.getTopics()) {
            // An empty topic raises IllegalStateException from outside the try, which the
            // dispatcher answers FAILED, before anything is replicated.
            checkState(!topicWrapper.getTopic().getValue().isEmpty(),
                    "Received empty topic in REPLICATE BATCHED ADD request");

            // One topic failing the replica check ends the whole batch. Later topics are not
            // checked and none is replicated, so a partly owned batch is rejected as a whole.
            if (!checkReplicaOwnership(TopicUtils.firstSegments(topicWrapper.getTopic().getValue(),
                    distributionLevel), response, Void.class)) {
                return;
            }
        }

        try {
            // The full list of wrappers goes to the tree in a single call, exactly as received.
            // The acknowledgement follows only if that call returns normally.
            topicTree.replicateAddTopics(request.getClientId(), request.getTopics());

            response.acknowledge();
        } catch (Throwable throwable) {
            // Because the catch is on Throwable, Errors from the tree are reported and answered
            // FAILED as well.
            ErrorReporter.report("Exceptions while handling topic tree replicate batched add request.",
                    throwable);
            response.respond(ResponseStatus.FAILED);
        }
    }
}
