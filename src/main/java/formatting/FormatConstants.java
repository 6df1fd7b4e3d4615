package formatting;

import java.time.format.DateTimeFormatter;

/**
 * Formats the Control Center shows values in.
 */
public class FormatConstants {

    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private FormatConstants() {
    }
}
