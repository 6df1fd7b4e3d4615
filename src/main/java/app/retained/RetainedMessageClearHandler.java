/*
 * Empties this node's retained-message store when asked, then acknowledges.
 */
package app.retained;

import annotation.NotNull2;
import app.providers.RetainedMessageStore;
import app.request.RequestReceiver;
import response.ResponseListener;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Clears every retained message that this node holds; the sender asks each node.
 */
@Singleton
public class RetainedMessageClearHandler implements RequestReceiver<RetainedMessageClearRequest> {

    private final RetainedMessageStore store;

    @Inject
    public RetainedMessageClearHandler(final RetainedMessageStore store) {
        this.store = store;
    }

    @Override
    public void receive(@NotNull2 final RetainedMessageClearRequest request,
                        @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // The acknowledgement goes out only after clearRetained returns; if it throws, nothing is
        // sent from here.
        store.clearRetained();
        responseListener.acknowledge();
    }
}
