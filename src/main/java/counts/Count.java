package counts;

import request.Request;

/**
 * The number of requests a node handled, sent to the node that records it.
 */
public class Count implements Request {

    private final int value;

    public Count(final int value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return "Count";
    }

    public int getValue() {
        return value;
    }
}
