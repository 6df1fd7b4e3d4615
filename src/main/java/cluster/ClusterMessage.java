package cluster;

/**
 * A message of an extension sent to one node of the cluster or to all.
 */
public class ClusterMessage {

    private final boolean broadcast;
    private final String clusterNodeId;
    private final byte[] message;

    /**
     * @param message the payload; may be null.
     */
    public ClusterMessage(final boolean broadcast, final String clusterNodeId, final byte[] message) {
        this.broadcast = broadcast;
        this.clusterNodeId = clusterNodeId;
        this.message = message;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public String getClusterNodeId() {
        return clusterNodeId;
    }

    public byte[] getMessage() {
        return message;
    }

    /**
     * An answer without a payload comes from a node where no callback took the message.
     */
    public boolean isCallbackRegistered() {
        return message != null;
    }
}
