package persistence.retained;

import annotation.NotNull;

/**
 * Told when a node of the cluster reaches a state.
 */
public interface StateListener {

    /**
     * @param queueName the id of the node, to which requests are sent.
     */
    void callback(@NotNull LifecycleState state, @NotNull String queueName);
}
