package exceptions;

/**
 * A file cannot be read.
 */
public class FileReadException extends Exception {

    public FileReadException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
