package restore;

/**
 * How a data import ended, sent over the wire as its value.
 */
public enum Mode {
    FINISHED(0),
    FAILED(1);

    private final int value;

    Mode(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Mode fromValue(final int value) {
        for (final Mode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown import result " + value);
    }
}
