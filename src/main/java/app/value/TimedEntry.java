/*
 * Labeled marker value that records a long timestamp and an int count, implementing Timed; all
 * three values are fixed at construction.
 */
package app.value;

import annotation.NotNull;

public class TimedEntry extends BaseEntry implements Timed {

    private final long timestamp;

    private final int count;

    public TimedEntry(@NotNull String label, long timestamp, int count) {
        super(label);
        this.timestamp = timestamp;
        this.count = count;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getCount() {
        return count;
    }
}
