package app.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs that something happened in the node, at trace level, under the logger {@code event-log}.
 */
public final class EventLogger {

    private static final Logger LOG = LoggerFactory.getLogger("event-log");

    private EventLogger() {
    }

    public static void log(final String event) {
        LOG.trace(event);
    }
}
