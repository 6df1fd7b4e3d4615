package response;

import annotation.NotNull2;

/**
 * The ResponseListener interface lets the dispatcher respond
 * to the message originator.
 *
 */
public interface ResponseListener {

    /**
     * Sends a response with an error code to the message originator.
     *
     * @param code the return code for the message.
     * @param payload the payload to go with the code.
     * @param errorCode the error code to go with the code.
     */
    <R> void respond(@NotNull2 ResponseStatus code,
                     R payload,
                     int errorCode);

    /**
     * Sends a response with a payload to the message originator.
     *
     * @param code the return code for the message.
     * @param payload the payload to go with the code.
     */
    <R> void respond(ResponseStatus code,
                     R payload);


    /**
     * Sends a response with no payload to the message originator.
     *
     * @param code the return code for the message.
     */
    void respond(ResponseStatus code);


    /**
     * Sends a typical OK response to the message originator.
     *
     * @param payload the response payload.
     */
    <R> void respondOk(R payload);


    /**
     * Sends an empty OK response to the message originator.
     */
    void acknowledge();
}
