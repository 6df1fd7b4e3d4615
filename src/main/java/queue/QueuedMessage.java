package queue;

import annotation.NotNull;

import message.Message;

/**
 * A message queued for the extension message consumer named by {@link #getTopic()}.
 */
public class QueuedMessage {

    private final @NotNull String topic;
    private final @NotNull Message message;

    public QueuedMessage(@NotNull final String topic, @NotNull final Message message) {
        this.topic = topic;
        this.message = message;
    }

    /**
     * @return the name of the consumer.
     */
    public @NotNull String getTopic() {
        return topic;
    }

    public @NotNull Message getMessage() {
        return message;
    }
}
