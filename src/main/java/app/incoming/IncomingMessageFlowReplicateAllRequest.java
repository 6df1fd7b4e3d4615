/*
 * Replicate request carrying a whole set of incoming messages at once. The Guava ImmutableSet
 * holds no duplicates and cannot be changed, so getMessages returns exactly the set passed to the
 * constructor.
 */
package app.incoming;

import annotation.NotNull;

import request.ReplicateRequest;

import com.google.common.collect.ImmutableSet;

import incoming.IncomingMessage;

public class IncomingMessageFlowReplicateAllRequest implements ReplicateRequest {

    @NotNull
    private final ImmutableSet<IncomingMessage> messages;

    public IncomingMessageFlowReplicateAllRequest(@NotNull final ImmutableSet<IncomingMessage> messages) {
        this.messages = messages;
    }

    @NotNull
    public ImmutableSet<IncomingMessage> getMessages() {
        return messages;
    }

    @NotNull
    @Override
    public String getName() {
        return "IncomingMessageFlowReplicateAllRequest";
    }
}
