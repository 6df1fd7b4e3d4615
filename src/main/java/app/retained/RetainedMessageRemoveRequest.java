/*
 * Timed request that removes the retained message on one topic. The timestamp goes to
 * TimedRequest. The topic is null-checked after super runs and is also the key, so removes and
 * adds on the same topic share a key.
 */
package app.retained;

import request.TimedRequest;

import annotation.NotNull;

import com.google.common.base.Preconditions;

public class RetainedMessageRemoveRequest extends TimedRequest {

    private final String topic;

    public RetainedMessageRemoveRequest(final long timestamp, @NotNull final String topic) {
        super(timestamp);
        Preconditions.checkNotNull(topic, "Topic must not be null");
        this.topic = topic;
    }

    @Override
    public String getName() {
        return "RetainedMessageRemoveRequest";
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String getKey() {
        return topic;
    }
}
