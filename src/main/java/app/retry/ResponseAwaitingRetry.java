/*
 * A FutureRequest whose DENIED and NOT RESPONSIBLE answers fail the future instead of throwing,
 * while BUSY and retry signals send the request again. responseClass tells each resend which
 * response type to expect.
 */
package app.retry;

import request.Request;

import exception.UnexpectedResponseException;

import annotation.Nullable;

public class ResponseAwaitingRetry<S, Q extends Request> extends FutureRequest<S, Q> {

    private final Class<S> responseClass;

    public ResponseAwaitingRetry(Class<S> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    public void onResponse(@Nullable S response) {
        future.set(response);
    }

    @Override
    public void onDenied() {
        future.setException(new UnexpectedResponseException("Response was 'DENIED'."));
    }

    @Override
    public void onNotResponsible() {
        future.setException(new UnexpectedResponseException("Response was 'NOT RESPONSIBLE'."));
    }

    @Override
    public void onRetryTick() {
        // If the receiver is no longer known to sender, the future completes with null instead of
        // retrying.
        if (sender.containsNode(receiverName)) {
            retryWith(responseClass);
        } else {
            future.set(null);
        }
    }

    @Override
    public void onRetry() {
        retryAfterDelay(responseClass);
    }

    @Override
    public void onBusy() {
        retryWith(responseClass);
    }
}
