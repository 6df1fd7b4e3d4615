package replication;

/**
 * What the owner of a queue sends to the nodes that hold copies of it.
 */
public final class Replication {

    private Replication() {
    }

    /**
     * Where a replicated message goes on the node that receives it.
     */
    public enum ReplicationTarget {
        /**
         * The node's copy of the owner's queue.
         */
        REPLICA
    }
}
