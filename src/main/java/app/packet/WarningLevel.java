package app.packet;

/**
 * All the warning levels we know
 */
public enum WarningLevel {
    /**
     * WarningPanel maps the first four to their own styles. NORMAL uses its fallback style.
     */
    GOOD, INFO, WARN, ERROR, NORMAL
}
