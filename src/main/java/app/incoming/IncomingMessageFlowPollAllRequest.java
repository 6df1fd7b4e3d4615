/*
 * Asks for every incoming message flow entry on one topic. As a keyed request its key is the topic
 * itself, so requests for the same topic share a key.
 */
package app.incoming;

import request.KeyedRequest;

import annotation.NotNull;

public class IncomingMessageFlowPollAllRequest implements KeyedRequest {

    @NotNull
    private final String topic;

    public IncomingMessageFlowPollAllRequest(@NotNull final String topic) {
        this.topic = topic;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @Override
    @NotNull
    public String getKey() {
        return topic;
    }

    @NotNull
    @Override
    public String getName() {
        return "IncomingMessageFlowPollAllRequest";
    }
}
