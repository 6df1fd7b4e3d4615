package exceptions;

import response.ResponseStatus;

/**
 * A publish failed; the status, if any, is the answer the cluster gets for it.
 */
public class PublishException extends Exception {

    private final ResponseStatus status;

    public PublishException(final String message, final ResponseStatus status) {
        super(message);
        this.status = status;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
