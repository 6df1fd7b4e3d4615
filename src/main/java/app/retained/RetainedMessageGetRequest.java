/*
 * Keyed lookup of the retained message for one topic. The topic is null-checked at construction
 * and then serves as both the getter's value and the key.
 */
package app.retained;

import request.KeyedRequest;

import annotation.NotNull;

import com.google.common.base.Preconditions;

public class RetainedMessageGetRequest implements KeyedRequest {

    private final String topic;

    public RetainedMessageGetRequest(@NotNull final String topic) {
        Preconditions.checkNotNull(topic, "Topic must not be null");
        this.topic = topic;
    }

    @Override
    public String getName() {
        return "RetainedMessageGetRequest";
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public String getKey() {
        return topic;
    }
}
