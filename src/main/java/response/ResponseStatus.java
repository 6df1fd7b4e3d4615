package response;

import exception.UnexpectedResponseException;
import exceptions.PublishException;
import exceptions.RequestFailedException;

/**
 * The status of an answer to a request, sent over the wire as its code.
 */
public enum ResponseStatus {
    OK(0),
    FAILED(1),
    NOT_RESPONSIBLE(2),
    DENIED(3),
    BUSY(4);

    private final int code;

    ResponseStatus(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ResponseStatus fromCode(final int code) {
        for (final ResponseStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown response status code " + code);
    }

    /**
     * @return the exception with which a request answered with this status fails, or null for OK.
     */
    public Throwable toException() {
        switch (this) {
            case OK:
                return null;
            case FAILED:
                return new RequestFailedException("Response was 'FAILED'.");
            default:
                return new UnexpectedResponseException("Response was '" + this + "'.");
        }
    }

    /**
     * @return the status that answers a request whose handling failed with the exception, or null if it names none.
     */
    public static ResponseStatus fromException(final PublishException exception) {
        return exception.getStatus();
    }
}
