package app.retry;

import app.cluster.transport.MessageHandler;

import request.Request;

/**
 * Creates {@link FutureRequest FutureRequests} waiting for a response of type {@code S}.
 */
public class RetryRequestFactory<S, Q extends Request> implements MessageHandler<S, Q> {

    private final Class<S> responseClass;

    public RetryRequestFactory(Class<S> responseClass) {
        this.responseClass = responseClass;
    }

    @Override
    public FutureRequest<S, Q> get() {
        // Each call yields a fresh request that is not yet set up. setUp must run before it is
        // sent.
        return new ResponseAwaitingRetry<>(responseClass);
    }
}
