package app.retry;

import request.Request;

import com.google.common.util.concurrent.SettableFuture;

import exceptions.RequestFailedException;
import exception.UnexpectedResponseException;

import annotation.Nullable;

/**
 * Surfaces the request in form of a {@link SettableFuture}.
 * <p>
 * The {@link SettableFuture} is set with the response, or with an exception if the request failed.
 *
 * @param <RS> The type of the response from the receiver.
 * @param <RQ> The type of the request.
 */
public abstract class FutureRequest<RS, RQ extends Request> extends RetryableRequest<RS, RQ> {

    protected final SettableFuture<RS> future;

    {
        // Instance initializers run before any constructor body, so the future is never null in
        // subclasses.
        future = SettableFuture.create();
    }

    public SettableFuture<RS> getFuture() {
        return future;
    }

    @Override
    public void onResponse(@Nullable RS response) {
        future.set(response);
    }

    @Override
    public void onDenied() {
        // Throws instead of completing the future, so the future stays pending unless a subclass
        // overrides this.
        throw new UnexpectedResponseException("'Denied' is an unexpected response for " + request.getName());
    }

    @Override
    public void onBusy() {
        throw new UnexpectedResponseException("'Busy' is an unexpected response for " + request.getName());
    }

    @Override
    public void onUnreachable() {
        // Names both the request and the receiver so the failure can be traced.
        future.setException(new RequestFailedException("Request: " + request.getName() + ", Receiver: " + receiverName + "."));
    }

    @Override
    public void onFailure2(Throwable exception) {
        future.setException(exception);
    }
}
