package model;

/**
 * The count of a counter at one time.
 */
public class CounterSnapshot {

    private final long timestamp;
    private final long count;

    public CounterSnapshot(final long timestamp, final long count) {
        this.timestamp = timestamp;
        this.count = count;
    }

    /**
     * @return when the count was read, in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long getCount() {
        return count;
    }
}
