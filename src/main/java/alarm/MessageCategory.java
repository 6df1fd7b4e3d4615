package alarm;

/**
 * What an alarm is about.
 */
public enum MessageCategory {
    CONNECTION_LIMIT,
    DROPPED_MESSAGES
}
