package alarm;

import java.util.Objects;

/**
 * A message shown in the Control Center that tells of a state of the cluster. Two alarms with the
 * same message, level and category are equal whatever their time.
 */
public class Alarm {

    private long timestamp;
    private final String message;
    private final NotificationLevel level;
    private final MessageCategory category;

    public Alarm(final long timestamp, final String message, final NotificationLevel level, final MessageCategory category) {
        this.timestamp = timestamp;
        this.message = message;
        this.level = level;
        this.category = category;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public NotificationLevel getLevel() {
        return level;
    }

    public MessageCategory getCategory() {
        return category;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Alarm)) {
            return false;
        }
        final Alarm other = (Alarm) o;
        return message.equals(other.message) && level == other.level && category == other.category;
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, level, category);
    }
}
