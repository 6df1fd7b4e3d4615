/*
 * Gives each way a data export can end a fixed int for the wire, and fromValue turns that int back
 * into the constant.
 */
package backup;

/**
 * How a data export ended, sent over the wire as its value.
 */
public enum Level {
    FINISHED(0),
    EXCEPTIONALLY(1),
    ALREADY_RUNNING(2),
    ABORTED_BY_CANCEL(3),
    ABORTED_BY_SHUTDOWN(4),
    ABORTED_BY_REPLICATION(5),
    ABORTED_BY_DISK_SPACE(6),
    ABORTED_BY_MIN_VERSION(7);

    private final int value;

    Level(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans all constants in turn: for example, 3 gives ABORTED_BY_CANCEL, while 8 or -1 throws
     * IllegalArgumentException.
     */
    public static Level fromValue(final int value) {
        for (final Level level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown export result " + value);
    }
}
