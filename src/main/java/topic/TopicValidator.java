package topic;

import java.nio.charset.StandardCharsets;

/**
 * Checks topic filters of subscriptions as MQTT defines them.
 */
public final class TopicValidator {

    private TopicValidator() {
    }

    /**
     * @return whether the filter is one that a client may subscribe to: not empty, at most 65535
     * bytes, no NUL character, "+" only as a whole level and "#" only as the whole last level.
     */
    public static boolean isValid(final String filter) {
        if (filter == null || filter.isEmpty() || filter.indexOf('\u0000') >= 0
                || filter.getBytes(StandardCharsets.UTF_8).length > 65535) {
            return false;
        }
        final String[] levels = filter.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            final String level = levels[i];
            if (level.contains("#") && (!level.equals("#") || i != levels.length - 1)) {
                return false;
            }
            if (level.contains("+") && !level.equals("+")) {
                return false;
            }
        }
        return true;
    }
}
