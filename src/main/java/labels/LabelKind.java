package labels;

/**
 * The level of a log line, sent over the wire as its ordinal.
 */
public enum LabelKind {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    public static LabelKind fromOrdinal(final int ordinal) {
        return values()[ordinal];
    }
}
