package persistence.retained;

/**
 * The state of a node of the cluster, as this node knows it.
 */
public enum ClientHandle {

    /**
     * No join of the node has been tried yet.
     */
    UNKNOWN,

    /**
     * The node is a member of the view, but its join was refused or failed.
     */
    NOT_JOINED,

    /**
     * The cluster accepted the node, and the other nodes are being told.
     */
    JOINING,

    /**
     * The node owns and replicates keys.
     */
    JOINED,

    /**
     * Parts of a split cluster are being joined again.
     */
    MERGING,

    /**
     * The node is stopping.
     */
    SHUTTING_DOWN
}
