/*
 * Answers each join vote from this node's own state alone; neither the node named in the request
 * nor the sender plays any part.
 */
package persistence;

import annotation.NotNull;
import app.request.RequestReceiver;
import config.ClusterConfiguration;
import persistence.retained.ClientHandle;
import response.ResponseListener;

import javax.inject.Inject;

/**
 * Votes for the join of a node unless this node is stopping.
 */
public class JoinVoteHandler implements RequestReceiver<JoinVoteRequest> {

    private final String nodeId;
    private final ResponsibilityChecker responsibilityChecker;

    @Inject
    public JoinVoteHandler(final ClusterConfiguration clusterConfiguration, final ResponsibilityChecker responsibilityChecker) {
        // Read once at construction, so every vote checks the state of this node, not of the node
        // asking to join.
        this.nodeId = clusterConfiguration.getNodeId();
        this.responsibilityChecker = responsibilityChecker;
    }

    @Override
    public void receive(@NotNull final JoinVoteRequest request, @NotNull final ResponseListener responseListener,
                        @NotNull final String senderId) {
        // Any state other than SHUTTING_DOWN, even NOT_JOINED, gives a vote of true.
        responseListener.respondOk(responsibilityChecker.getState(nodeId) != ClientHandle.SHUTTING_DOWN);
    }
}
