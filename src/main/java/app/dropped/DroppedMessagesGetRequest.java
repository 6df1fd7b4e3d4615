package app.dropped;

import request.Request;

/**
 * Asks a node for the drops it counted per client and per shared subscription group; the answer
 * is a DroppedMessageSnapshot.
 */
public class DroppedMessagesGetRequest implements Request {

    public static final DroppedMessagesGetRequest INSTANCE = new DroppedMessagesGetRequest();

    private DroppedMessagesGetRequest() {
    }

    @Override
    public String getName() {
        return "DroppedMessagesGetRequest";
    }
}
