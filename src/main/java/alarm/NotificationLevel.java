package alarm;

/**
 * How serious an alarm is; its number is the one the extension SDK's levels carry.
 */
public enum NotificationLevel {
    INFO(0),
    WARN(1),
    ERROR(2);

    private final int number;

    NotificationLevel(final int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public static NotificationLevel fromNumber(final int number) {
        for (final NotificationLevel level : values()) {
            if (level.number == number) {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown notification level " + number);
    }
}
