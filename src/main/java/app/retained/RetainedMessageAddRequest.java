/*
 * Timed request that adds a retained message under a topic. The timestamp goes to TimedRequest and
 * the topic doubles as the key. A null topic or message fails with a NullPointerException from
 * Preconditions before either field is set.
 */
package app.retained;

import request.TimedRequest;

import annotation.NotNull;

import com.google.common.base.Preconditions;

import retained.RetainedMessage;

public class RetainedMessageAddRequest extends TimedRequest {

    private final RetainedMessage retainedMessage;
    private final String topic;

    public RetainedMessageAddRequest(final long timestamp, @NotNull final String topic, final @NotNull RetainedMessage retainedMessage) {
        // Java requires the super call first, so the timestamp is passed on before the null checks
        // run.
        super(timestamp);
        Preconditions.checkNotNull(topic, "Topic must not be null");
        Preconditions.checkNotNull(retainedMessage, "Retained message must not be null");
        this.retainedMessage = retainedMessage;
        this.topic = topic;
    }

    @Override
    public String getName() {
        return "RetainedMessageAddRequest";
    }

    public RetainedMessage getRetainedMessage() {
        return retainedMessage;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String getKey() {
        return topic;
    }
}
