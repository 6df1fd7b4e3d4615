package persistence;

import request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a node that a node joined: the nodes of the cluster now, each with its version.
 */
public class NodeJoinedRequest implements Request {

    private final String nodeId;
    private final Map<String, String> nodes;

    public NodeJoinedRequest(final String nodeId, final Map<String, String> nodes) {
        this.nodeId = nodeId;
        this.nodes = new HashMap<>(nodes);
    }

    @Override
    public String getName() {
        return "NodeJoinedRequest";
    }

    /**
     * @return the node that joined.
     */
    public String getNodeId() {
        return nodeId;
    }

    /**
     * @return the version of each node of the cluster, null where it is not known.
     */
    public Map<String, String> getNodes() {
        return nodes;
    }
}
