package exception;

/**
 * A request was answered with FAILED and an error code.
 */
public class ResponseErrorException extends RuntimeException {

    private final int errorCode;

    public ResponseErrorException(final int errorCode) {
        super("Request failed with error code " + errorCode + ".");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
