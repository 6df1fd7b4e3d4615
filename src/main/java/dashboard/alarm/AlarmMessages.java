package dashboard.alarm;

import com.google.common.collect.ImmutableMap;

/**
 * The texts of the alarms the dashboard raises itself, by key.
 */
public final class AlarmMessages {

    /** The cluster uses more CPU cores than the licence allows. */
    public static final String LIMIT_KEY = "license.cpu.limit.exceeded";
    /** The cluster reached the connection limit of the licence. */
    public static final String ERROR_KEY = "license.connection.limit.reached";
    /** The cluster comes near the connection limit of the licence. */
    public static final String WARN_KEY = "license.connection.limit.near";

    private static final ImmutableMap<String, String> TEXTS = ImmutableMap.of(
            LIMIT_KEY, "The cluster uses more CPU cores than the license allows.",
            ERROR_KEY, "The cluster has reached the connection limit of the license. Further clients cannot connect.",
            WARN_KEY, "The cluster is near the connection limit of the license.");

    private AlarmMessages() {
    }

    /**
     * @return the text of the key, or the key itself if it has no text.
     */
    public static String translate(final String key) {
        return TEXTS.getOrDefault(key, key);
    }
}
