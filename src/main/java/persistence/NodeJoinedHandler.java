/*
 * Passes the joined node and each node's version to the NodeJoiner, which sets the join states and
 * hands data over, then acknowledges the sender.
 */
package persistence;

import annotation.NotNull;
import app.request.RequestReceiver;
import response.ResponseListener;

import javax.inject.Inject;

/**
 * Takes the nodes of the cluster from the coordinator that joined a node.
 */
public class NodeJoinedHandler implements RequestReceiver<NodeJoinedRequest> {

    private final NodeJoiner nodeJoiner;

    @Inject
    public NodeJoinedHandler(final NodeJoiner nodeJoiner) {
        this.nodeJoiner = nodeJoiner;
    }

    @Override
    public void receive(@NotNull final NodeJoinedRequest request, @NotNull final ResponseListener responseListener,
                        @NotNull final String senderId) {
        nodeJoiner.joined(request.getNodeId(), request.getNodes());
        // Sent only after joined has returned, so the sender hears back once this node has taken
        // the new set of nodes.
        responseListener.acknowledge();
    }
}
