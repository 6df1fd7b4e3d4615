package util;

import annotation.Nullable;
import result.Result.Status;

/**
 * The outcome of an operation on one node: its value, or a failure.
 */
public class Result<T> {

    private final Status status;
    private final @Nullable T value;

    public Result(final Status status, @Nullable final T value) {
        this.status = status;
        this.value = value;
    }

    public Status getStatus() {
        return status;
    }

    public @Nullable T getValue() {
        return value;
    }
}
