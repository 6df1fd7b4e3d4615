package queue;

import annotation.NotNull;

/**
 * Told that the queue of a shared group has new messages for the group's subscribers on this node.
 */
public interface MessageQueueHandler {

    void onPublishAvailable(@NotNull String group);
}
