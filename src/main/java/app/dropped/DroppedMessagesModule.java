package app.dropped;

import core.RequestReceiverModule;

/**
 * The receivers of the requests that the Dropped Messages page of each node sends to every node.
 */
public class DroppedMessagesModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        receivers().addBinding(DroppedMessagesGetRequest.class).to(DroppedMessagesGetHandler.class);
        receivers().addBinding(DroppedMessagesSeriesGetRequest.class).to(DroppedMessagesSeriesGetHandler.class);
        receivers().addBinding(DroppedMessagesClearRequest.class).to(DroppedMessagesClearHandler.class);
    }
}
