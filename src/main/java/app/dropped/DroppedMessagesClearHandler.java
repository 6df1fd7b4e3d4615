/*
 * Clears both tables of the injected metrics in turn, per client and then per group, and then
 * reports success to the sender with true. Neither the request nor the sender id is read.
 */
package app.dropped;

import annotation.NotNull2;
import app.brabevex.DroppedMessageMetrics;
import app.request.RequestReceiver;
import response.ResponseListener;

import javax.inject.Inject;

/**
 * Deletes the drops this node counted per client and per shared subscription group.
 */
public class DroppedMessagesClearHandler implements RequestReceiver<DroppedMessagesClearRequest> {

    private final DroppedMessageMetrics metrics;

    @Inject
    public DroppedMessagesClearHandler(final DroppedMessageMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public void receive(@NotNull2 final DroppedMessagesClearRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        metrics.clearClientMetrics();
        metrics.clearGroupMetrics();
        // Reached only after both clear calls return; if either throws, no reply is sent from
        // here.
        responseListener.respondOk(true);
    }
}
