package persistence.retained;

/**
 * A state that a node of the cluster reaches.
 */
public enum LifecycleState {

    /**
     * The node has joined the cluster: it owns and replicates keys.
     */
    RUNNING
}
