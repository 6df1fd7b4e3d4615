package response;

import exception.ResponseErrorException;
import exception.UnexpectedResponseException;
import model.ErrorCodeRequest;
import request.Request;

/**
 * The ResponseMessage class is used to transfer information
 * back to the originator of the response.
 *
 */
public class ResponseMessage<T> {
    private final ResponseStatus code;
    private final T payload;
    /**
     * Zero means no error code was given. The two-argument constructor always leaves it at zero.
     */
    private final int errorCode;


    /**
     * Constructs a ResponseMessage with the specified values.
     *
     * @param code the return code.  Must not be null.
     * @param payload may be null.
     */
    public ResponseMessage(ResponseStatus code,
                           T payload) {
        this.code = code;
        this.payload = payload;

        // Default error code
        this.errorCode = 0;
    }


    /**
     * Constructs a ResponseMessage with the specified values.
     *
     * @param code the return code.  Must not be null.
     * @param payload may be null.
     * @param errorCode an error code, used in the case the status code is
     *                  set to FAILED.
     */
    public ResponseMessage(ResponseStatus code,
                           T payload,
                           int errorCode) {
        this.code = code;
        this.payload = payload;
        this.errorCode = errorCode;
    }


    public ResponseStatus getCode() {
        return code;
    }


    public T getPayload() {
        return payload;
    }


    /**
     * Returns an error code.
     * @return the error code or 0 if not set
     */
    public int getErrorCode() {
        return errorCode;
    }


    /**
     * Returns an exception to throw in case of an error response in a transmitter.
     *
     * @param request the request originally sent
     * @param errorCode an error code
     * @param code the response code
     * @return the exception to throw, never null; an UnexpectedResponseException in case the message cannot be identified.
     */
    public static Throwable buildException(final Request request,
                                           final int errorCode,
                                           final ResponseStatus code) {
        final Throwable t;

        // Only a FAILED response to an ErrorCodeRequest maps to a ResponseErrorException carrying
        // the error code.
        if (request instanceof ErrorCodeRequest
            && code == ResponseStatus.FAILED) {
            t = new ResponseErrorException(errorCode);
        } else {
            t = new UnexpectedResponseException();
        }

        return t;
    }
}
