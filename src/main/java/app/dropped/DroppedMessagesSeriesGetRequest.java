package app.dropped;

import request.Request;

/**
 * Asks a node for the series of its drops over time; the answer is a DroppedMessageSeries labelled with
 * the node id.
 */
public class DroppedMessagesSeriesGetRequest implements Request {

    public static final DroppedMessagesSeriesGetRequest INSTANCE = new DroppedMessagesSeriesGetRequest();

    private DroppedMessagesSeriesGetRequest() {
    }

    @Override
    public String getName() {
        return "DroppedMessagesSeriesGetRequest";
    }
}
