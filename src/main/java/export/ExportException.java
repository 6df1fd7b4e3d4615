package export;

/**
 * A part of an export failed.
 */
public class ExportException extends RuntimeException {

    public ExportException(final String message) {
        super(message);
    }
}
