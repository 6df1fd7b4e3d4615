package app.messages;

import annotation.NotNull;

/**
 * One topic of a batch that removes topics of a client from the topic tree.
 */
public class TopicRemoval {

    private final @NotNull String topic;

    public TopicRemoval(final @NotNull String topic) {
        this.topic = topic;
    }

    public @NotNull String getTopic() {
        return topic;
    }
}
