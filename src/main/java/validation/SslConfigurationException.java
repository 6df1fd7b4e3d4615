package validation;

/**
 * A TLS configuration is not valid.
 */
public class SslConfigurationException extends RuntimeException {

    public SslConfigurationException(final String message) {
        super(message);
    }
}
