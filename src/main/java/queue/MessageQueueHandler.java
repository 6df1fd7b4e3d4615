package queue;

import annotation.NotNull;

/**
 * Told that the queue of a shared group has new messages for the group's subscribers on this node.
 */
public interface MessageQueueHandler {

    void onPublishAvailable(@NotNull String group);

    /**
     * An extension message consumer is done with the message. Only the handler of the consumers'
     * queues has any.
     */
    default void acknowledge(@NotNull QueuedMessage message) {
    }

    /**
     * The queue of an extension message consumer is short again after it was long.
     */
    default void releaseThrottle() {
    }
}
