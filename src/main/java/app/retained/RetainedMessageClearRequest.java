/*
 * A stateless request with one shared instance; the private constructor keeps INSTANCE the only
 * object.
 */
package app.retained;

import request.Request;

public class RetainedMessageClearRequest implements Request {

    public static final RetainedMessageClearRequest INSTANCE = new RetainedMessageClearRequest();

    private RetainedMessageClearRequest() {
    }

    @Override
    public String getName() {
        return "RetainedMessageClearRequest";
    }
}
