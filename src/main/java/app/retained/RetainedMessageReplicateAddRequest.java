/*
 * Bucket entry that replicates a retained-message add. The timestamp and vector clock are passed
 * to BucketEntry, while this class keeps the topic and the message. The topic is the key.
 */
package app.retained;

import request.BucketEntry;

import annotation.NotNull;

import filter.Filter;

import com.google.common.base.Preconditions;

import retained.RetainedMessage;

public class RetainedMessageReplicateAddRequest extends BucketEntry {

    private final String topic;
    private final RetainedMessage retainedMessage;

    public RetainedMessageReplicateAddRequest(final long timestamp, @NotNull final Filter vectorClock, final @NotNull String topic, final @NotNull RetainedMessage retainedMessage) {
        super(timestamp, vectorClock);
        // These checks run after super has already received vectorClock, because Java requires the
        // super call first. A null clock therefore reaches BucketEntry before this line throws.
        Preconditions.checkNotNull(vectorClock, "Vector clock must not be null");
        Preconditions.checkNotNull(topic, "Topic must not be null");
        Preconditions.checkNotNull(retainedMessage, "Retained message must not be null");

        this.topic = topic;
        this.retainedMessage = retainedMessage;
    }

    @Override
    public String getName() {
        return "RetainedMessageReplicateAddRequest";
    }

    public String getTopic() {
        return topic;
    }

    public RetainedMessage getRetainedMessage() {
        return retainedMessage;
    }

    @Override
    public String getKey() {
        return topic;
    }
}
