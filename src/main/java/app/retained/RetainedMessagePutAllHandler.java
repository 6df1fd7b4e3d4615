/*
 * Applies a batch of handed-over retained-message entries to the local store, one at a time and in
 * order, then acknowledges once.
 */
package app.retained;

import annotation.NotNull2;
import app.providers.RetainedMessageStore;
import app.request.RequestReceiver;
import request.BucketEntry;
import response.ResponseListener;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Takes the retained messages, and their removals, that another node hands over to this one,
 * keeping the newer message of each topic.
 */
@Singleton
public class RetainedMessagePutAllHandler implements RequestReceiver<RetainedMessagePutAllRequest> {

    private final RetainedMessageStore store;

    @Inject
    public RetainedMessagePutAllHandler(final RetainedMessageStore store) {
        this.store = store;
    }

    @Override
    public void receive(@NotNull2 final RetainedMessagePutAllRequest request,
                        @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        for (final BucketEntry entry : request.getMessages()) {
            // Each add entry carries the topic, timestamp and message, and the store decides which
            // one is newer.
            if (entry instanceof RetainedMessageReplicateAddRequest) {
                final RetainedMessageReplicateAddRequest add = (RetainedMessageReplicateAddRequest) entry;
                store.replicateRetained(add.getTopic(), add.getTimestamp(), add.getRetainedMessage());
            } else if (entry instanceof RetainedMessageReplicateRemoveRequest) {
                // A removal is a replicate call with a null message, keyed by the entry's key and
                // timestamp; other entry types are skipped.
                store.replicateRetained(entry.getKey(), entry.getTimestamp(), null);
            }
        }
        // Acknowledged after every entry, so one exception leaves the batch partly applied and
        // unacknowledged.
        responseListener.acknowledge();
    }
}
