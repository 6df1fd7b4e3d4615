package codec;

/**
 * Bytes could not be turned back into an object.
 */
public class DeserializationException extends Exception {

    public DeserializationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
