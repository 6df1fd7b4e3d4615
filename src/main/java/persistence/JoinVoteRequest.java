package persistence;

import request.Request;

/**
 * Asks a node whether it accepts the join of a node; it answers its vote, a Boolean.
 */
public class JoinVoteRequest implements Request {

    private final String nodeId;

    public JoinVoteRequest(final String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public String getName() {
        return "JoinVoteRequest";
    }

    public String getNodeId() {
        return nodeId;
    }
}
