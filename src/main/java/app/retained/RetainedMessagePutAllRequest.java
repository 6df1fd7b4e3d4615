/*
 * The set is stored without a null check and returned unchanged. Being an ImmutableSet, it cannot
 * be altered by anyone holding this request.
 */
package app.retained;

import request.BucketEntry;

import request.Request;

import com.google.common.collect.ImmutableSet;

/**
 * Bulk add retained messages
 */
public class RetainedMessagePutAllRequest implements Request {

    private final ImmutableSet<BucketEntry> messages;

    public RetainedMessagePutAllRequest(final ImmutableSet<BucketEntry> messages) {
        this.messages = messages;
    }

    @Override
    public String getName() {
        return "RetainedMessagePutAllRequest";
    }

    public ImmutableSet<BucketEntry> getMessages() {
        return messages;
    }
}
