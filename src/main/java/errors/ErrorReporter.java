package errors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports errors that no caller handles, in the node's log.
 */
public final class ErrorReporter {

    private static final Logger logger = LoggerFactory.getLogger(ErrorReporter.class);

    private ErrorReporter() {
    }

    public static void report(final String message, final Throwable throwable) {
        logger.error(message, throwable);
    }

    public static void report(final Throwable throwable) {
        report("Unexpected error.", throwable);
    }
}
