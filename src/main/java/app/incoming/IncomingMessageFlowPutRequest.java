/*
 * Wraps one incoming message to be stored. The key is not stored; it is read from the message's
 * topic on each getKey call, so it always matches the message this request holds.
 */
package app.incoming;

import request.KeyedRequest;

import annotation.NotNull;

import incoming.IncomingMessage;

public class IncomingMessageFlowPutRequest implements KeyedRequest {

    @NotNull
    private final IncomingMessage message;

    public IncomingMessageFlowPutRequest(@NotNull final IncomingMessage message) {
        this.message = message;
    }

    @NotNull
    public IncomingMessage getMessage() {
        return message;
    }

    @NotNull
    @Override
    public String getName() {
        return "IncomingMessageFlowPutRequest";
    }

    @Override
    @NotNull
    public String getKey() {
        return message.getTopic();
    }
}
