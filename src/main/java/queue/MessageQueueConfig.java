package queue;

/**
 * The limit of a client's message queue and what happens to a message that comes to a full one.
 */
public class MessageQueueConfig {

    private final int maxQueueSize;
    private final DropStrategy dropStrategy;

    public MessageQueueConfig(final int maxQueueSize, final DropStrategy dropStrategy) {
        this.maxQueueSize = maxQueueSize;
        this.dropStrategy = dropStrategy;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public DropStrategy getDropStrategy() {
        return dropStrategy;
    }

    public enum DropStrategy {
        /**
         * The new message is dropped.
         */
        DISCARD
    }
}
