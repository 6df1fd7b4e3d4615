package app.cluster.transport;

import request.Request;

import app.retry.RetryableRequest;

import annotation.NotNull;

/**
 * Makes the handler for the answer of one node to a request that goes to several nodes.
 *
 * @param <S> The type of the response from each receiver.
 * @param <Q> The type of the request.
 */
@FunctionalInterface
public interface MessageHandler<S, Q extends Request> {

    /**
     * @return a new handler that is not yet set up; the sender sets it up for one receiver.
     */
    @NotNull
    RetryableRequest<S, Q> get();
}
