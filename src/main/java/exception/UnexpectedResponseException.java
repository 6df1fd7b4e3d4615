package exception;

/**
 * A request got an answer its sender does not expect.
 */
public class UnexpectedResponseException extends RuntimeException {

    public UnexpectedResponseException() {
        super("Unexpected response.");
    }

    public UnexpectedResponseException(final String message) {
        super(message);
    }
}
