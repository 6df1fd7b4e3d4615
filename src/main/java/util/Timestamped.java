package util;

/**
 * A value with the time it was stored.
 */
public class Timestamped<T> {

    private final T value;
    private final long timestamp;

    public Timestamped(final T value, final long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public T value() {
        return value;
    }

    public long timestamp() {
        return timestamp;
    }
}
