package request;

/**
 * A keyed request that carries the time at which it was created.
 */
public abstract class TimedRequest implements KeyedRequest {

    private final long timestamp;

    protected TimedRequest(final long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
