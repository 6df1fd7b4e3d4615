package request;

import filter.Filter;

/**
 * A keyed replication entry that carries its creation time and the vector clock of its data.
 */
public abstract class BucketEntry implements KeyedRequest {

    private final long timestamp;
    private final Filter vectorClock;

    protected BucketEntry(final long timestamp, final Filter vectorClock) {
        this.timestamp = timestamp;
        this.vectorClock = vectorClock;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Filter getVectorClock() {
        return vectorClock;
    }
}
