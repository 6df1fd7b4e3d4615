/*
 * Builds the reply from the injected metrics at the moment the request arrives. The per-client and
 * per-group counts go together into one snapshot object, which is sent back as the answer. The
 * request carries no parameters, and the sender id is not used.
 */
package app.dropped;

import annotation.NotNull2;
import app.brabevex.DroppedMessageMetrics;
import app.brabevex.DroppedMessageSnapshot;
import app.request.RequestReceiver;
import response.ResponseListener;

import javax.inject.Inject;

/**
 * Answers with the drops this node counted per client and per shared subscription group.
 */
public class DroppedMessagesGetHandler implements RequestReceiver<DroppedMessagesGetRequest> {

    private final DroppedMessageMetrics metrics;

    @Inject
    public DroppedMessagesGetHandler(final DroppedMessageMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public void receive(@NotNull2 final DroppedMessagesGetRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        responseListener.respondOk(new DroppedMessageSnapshot(metrics.getClientMetrics(), metrics.getGroupMetrics()));
    }
}
