package queue;

import annotation.NotNull;

import java.nio.charset.StandardCharsets;

/**
 * Checks an MQTT topic filter: not empty, at most 65535 bytes, no null character, '+' and '#' each
 * a whole level, '#' only the last.
 */
public final class TopicFilterValidator {

    private TopicFilterValidator() {
    }

    /**
     * @throws IllegalArgumentException when the filter is not valid.
     */
    public static void validate(@NotNull final String topicFilter) {
        if (topicFilter.isEmpty() || topicFilter.getBytes(StandardCharsets.UTF_8).length > 65535 || topicFilter.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Invalid topic filter: '" + topicFilter + "'");
        }
        final String[] levels = topicFilter.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            final String level = levels[i];
            final boolean wildcard = level.contains("+") || level.contains("#");
            if (wildcard && (level.length() > 1 || (level.equals("#") && i < levels.length - 1))) {
                throw new IllegalArgumentException("Invalid topic filter: '" + topicFilter + "'");
            }
        }
    }

    /**
     * @return whether the topic matches the valid filter; a topic that starts with '$' matches no
     *         filter that starts with a wildcard.
     */
    public static boolean matches(@NotNull final String topicFilter, @NotNull final String topic) {
        final String[] filter = topicFilter.split("/", -1);
        final String[] levels = topic.split("/", -1);
        if (topic.startsWith("$") && (filter[0].equals("+") || filter[0].equals("#"))) {
            return false;
        }
        for (int i = 0; i < filter.length; i++) {
            if (filter[i].equals("#")) {
                return true;
            }
            if (i == levels.length || !(filter[i].equals("+") || filter[i].equals(levels[i]))) {
                return false;
            }
        }
        return filter.length == levels.length;
    }
}
