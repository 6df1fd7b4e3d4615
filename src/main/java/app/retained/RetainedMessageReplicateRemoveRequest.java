/*
 * Bucket entry that replicates a retained-message removal for one topic. The timestamp and vector
 * clock are handed to BucketEntry, and the topic serves as the key.
 */
package app.retained;

import request.BucketEntry;

import annotation.NotNull;

import filter.Filter;

import com.google.common.base.Preconditions;

public class RetainedMessageReplicateRemoveRequest extends BucketEntry {

    private final String topic;

    public RetainedMessageReplicateRemoveRequest(final long timestamp, @NotNull final Filter vectorClock, final @NotNull String topic) {
        super(timestamp, vectorClock);
        // Runs after the super call, so BucketEntry receives vectorClock before it is null-checked
        // here.
        Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        Preconditions.checkNotNull(topic, "Topic must not be null");
        this.topic = topic;
    }

    @Override
    public String getName() {
        return "RetainedMessageReplicateRemoveRequest";
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String getKey() {
        return topic;
    }
}
