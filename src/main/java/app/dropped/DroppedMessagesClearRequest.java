package app.dropped;

import request.Request;

/**
 * Tells a node to delete the drops it counted per client and per shared subscription group.
 */
public class DroppedMessagesClearRequest implements Request {

    public static final DroppedMessagesClearRequest INSTANCE = new DroppedMessagesClearRequest();

    private DroppedMessagesClearRequest() {
    }

    @Override
    public String getName() {
        return "DroppedMessagesClearRequest";
    }
}
