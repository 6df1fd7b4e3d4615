package messaging;

import request.Request;

import app.retry.RetryableRequest;

import annotation.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * A request sent to one cluster node whose answer is still to come.
 * <p>
 * The request is already on its way when a {@code QueryFuture} is returned, so a caller that does
 * not need the answer may drop it. A caller that does hands the answer to a {@link RetryableRequest}
 * through {@link #transform}: the handler is set up for this request and receiver, unless it
 * already is (a re-send from {@link RetryableRequest}'s backoff keeps its grown delay), and then
 * gets exactly one of its callbacks for the answer.
 *
 * @param <S> The type of the response from the receiver.
 * @param <Q> The type of the request.
 */
public interface QueryFuture<S, Q extends Request> {

    /**
     * Hands the answer to the handler, whose callbacks run on the executor this query was opened
     * with.
     *
     * @param handler takes the answer.
     * @return the future of the response as the handler completes it.
     */
    @NotNull
    ListenableFuture<S> transform(@NotNull RetryableRequest<S, Q> handler);

    /**
     * Hands the answer to the handler, whose callbacks run on the given executor.
     *
     * @param handler  takes the answer.
     * @param executor runs the handler's callbacks.
     * @return the future of the response as the handler completes it.
     */
    @NotNull
    ListenableFuture<S> transform(@NotNull RetryableRequest<S, Q> handler, @NotNull Executor executor);
}
