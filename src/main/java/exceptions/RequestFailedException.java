package exceptions;

/**
 * A request was answered with FAILED.
 */
public class RequestFailedException extends RuntimeException {

    public RequestFailedException(final String message) {
        super(message);
    }
}
