/*
 * Replies to each series request with whatever the injected metrics return as their time series,
 * unchanged. Neither the request nor the sender id plays any part in the answer, so every asker
 * gets the same data at a given moment.
 */
package app.dropped;

import annotation.NotNull2;
import app.brabevex.DroppedMessageMetrics;
import app.request.RequestReceiver;
import response.ResponseListener;

import javax.inject.Inject;

/**
 * Answers with the series of this node's drops over time.
 */
public class DroppedMessagesSeriesGetHandler implements RequestReceiver<DroppedMessagesSeriesGetRequest> {

    private final DroppedMessageMetrics metrics;

    @Inject
    public DroppedMessagesSeriesGetHandler(final DroppedMessageMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public void receive(@NotNull2 final DroppedMessagesSeriesGetRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        responseListener.respondOk(metrics.getTimeSeries());
    }
}
