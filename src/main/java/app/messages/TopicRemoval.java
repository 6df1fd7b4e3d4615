package app.messages;

import annotation.NotNull;
import annotation.Nullable;

/**
 * One topic of a batch that removes topics of a client from the topic tree: the topic filter and
 * its shared group, null if the subscription is not shared.
 */
public class TopicRemoval {

    private final @NotNull String topic;
    private final @Nullable String sharedGroup;

    public TopicRemoval(final @NotNull String topic, final @Nullable String sharedGroup) {
        this.topic = topic;
        this.sharedGroup = sharedGroup;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }
}
