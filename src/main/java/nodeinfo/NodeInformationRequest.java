package nodeinfo;

import request.Request;

/**
 * The version of a node, sent to another node, which keeps it and answers with its own cluster
 * context.
 */
public class NodeInformationRequest implements Request {

    private final String version;
    private final String nodeId;

    public NodeInformationRequest(final String version, final String nodeId) {
        this.version = version;
        this.nodeId = nodeId;
    }

    @Override
    public String getName() {
        return "NodeInformationRequest";
    }

    public String getVersion() {
        return version;
    }

    public String getNodeId() {
        return nodeId;
    }
}
