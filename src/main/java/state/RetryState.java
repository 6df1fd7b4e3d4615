package state;

import annotation.NotNull;

/**
 * How far the batched read of one bucket has come.
 */
public class RetryState {

    /**
     * The phase of a bucket's read.
     */
    public enum RetryPhase {
        /**
         * More batches follow.
         */
        RUNNING,
        /**
         * The bucket has been read to its end.
         */
        END
    }

    private final RetryPhase phase;

    public RetryState(@NotNull final RetryPhase phase) {
        this.phase = phase;
    }

    @NotNull
    public RetryPhase getPhase() {
        return phase;
    }
}
