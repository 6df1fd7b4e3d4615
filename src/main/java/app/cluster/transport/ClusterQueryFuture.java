/*
 * Carries the outcome of one send of a request to one named receiver in a settable future and
 * turns it into calls on a RetryableRequest handler. The sending side completes it through
 * answered with the reply bytes or the failure, or through timedOut once the timeout passes;
 * whichever completes the future first decides. transform sets up the handler when needed and adds
 * a listener that, once the future is complete, decodes the bytes with the codec and routes the
 * outcome by reply status or by exception type. A FutureRequest handler's own future is returned;
 * any other handler gets a new future that follows this send alone.
 */
package app.cluster.transport;

import annotation.NotNull;
import annotation.Nullable;
import app.retry.FutureRequest;
import app.retry.RetryableRequest;
import codec.DeserializationException;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import errors.ErrorReporter;
import exception.UnexpectedResponseException;
import messaging.QueryFuture;
import org.jgroups.SuspectedException;
import request.Request;
import response.ResponseMessage;
import response.ResponseStatus;
import serialization.ObjectCodec;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

/**
 * One request sent to one node, and its answer as it comes: the reply's bytes, or why none came.
 * The answer goes to the handler's callbacks: the status of the reply to onResponse, onDenied,
 * onNotResponsible, onBusy or onFailure2 (FAILED); no reply in time to onRetry; a receiver that is
 * not or no longer in the view to onUnreachable; a channel not connected to onRetryTick; anything
 * else, and a callback that throws, to onFailure2.
 */
class ClusterQueryFuture<S, Q extends Request> implements QueryFuture<S, Q> {

    /**
     * The request could not leave because this node is not connected; it may later.
     */
    static final class NotConnectedException extends Exception {
        NotConnectedException() {
            super("This node is not connected to its cluster.");
        }
    }

    private final ClusterCommunicationService sender;
    private final ObjectCodec codec;
    private final Q request;
    private final String receiverName;
    private final Class<S> responseType;
    /**
     * In milliseconds, as the timeout message states; also handed to the handler's setUp.
     */
    private final long timeout;
    private final Executor callbackExecutor;
    /**
     * Passed to the handler's setUp in both of its executor parameters.
     */
    private final ListeningScheduledExecutorService retryExecutor;
    /**
     * Completes once, with the raw reply or with a failure; later set calls are ignored and return
     * false, which is what settles the race between answered and timedOut.
     */
    private final SettableFuture<Object> answer = SettableFuture.create();

    ClusterQueryFuture(final ClusterCommunicationService sender, final ObjectCodec codec, final Q request,
                       final String receiverName, final Class<S> responseType, final long timeout,
                       final Executor callbackExecutor, final ListeningScheduledExecutorService retryExecutor) {
        this.sender = sender;
        this.codec = codec;
        this.request = request;
        this.receiverName = receiverName;
        this.responseType = responseType;
        this.timeout = timeout;
        this.callbackExecutor = callbackExecutor;
        this.retryExecutor = retryExecutor;
    }

    /**
     * The reply's bytes, or why there is none; only the first of these calls counts.
     */
    void answered(@Nullable final Object reply, @Nullable final Throwable failure) {
        if (failure == null) {
            answer.set(reply);
        } else {
            // A CompletionException is unwrapped so that noReply matches the real cause, such as a
            // TimeoutException or SuspectedException; one without a cause is kept and ends in
            // onFailure2.
            answer.setException(failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure);
        }
    }

    /**
     * @return false if the answer came first.
     */
    boolean timedOut() {
        // If answered already completed the future, setException returns false and the reply
        // stands; true means the TimeoutException decides and deliver calls onRetry.
        return answer.setException(new TimeoutException("No answer to " + request.getName() + " from " + receiverName + " within " + timeout + " ms."));
    }

    void whenAnswered(final Runnable runnable) {
        // Runnable::run runs the listener on the thread that completes the future, or at once on
        // the caller's thread if it is already complete.
        answer.addListener(runnable, Runnable::run);
    }

    @NotNull
    @Override
    public ListenableFuture<S> transform(@NotNull final RetryableRequest<S, Q> handler) {
        return transform(handler, callbackExecutor);
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public ListenableFuture<S> transform(@NotNull final RetryableRequest<S, Q> handler, @NotNull final Executor executor) {
        // A handler that is already set up, for example by an earlier send, keeps its first setup.
        if (!handler.isSetUp()) {
            handler.setUp(receiverName, sender, request, timeout, retryExecutor, retryExecutor);
        }
        // Only a FutureRequest tells its outcome; any other handler gets the answer of this send.
        final SettableFuture<S> result = handler instanceof FutureRequest ? null : SettableFuture.create();
        // Each call adds its own listener, so transforming twice delivers the same answer to the
        // handler twice.
        answer.addListener(() -> deliver(handler, result), executor);
        return result == null ? ((FutureRequest<S, Q>) handler).getFuture() : result;
    }

    /**
     * Runs after the answer is complete, on the executor given to transform; anything thrown while
     * decoding or inside a callback ends in fail.
     */
    private void deliver(final RetryableRequest<S, Q> handler, @Nullable final SettableFuture<S> result) {
        try {
            final Object reply;
            try {
                // Does not block, since the listener runs only after completion; a failed future
                // throws ExecutionException holding the cause set by answered or timedOut.
                reply = Futures.getDone(answer);
            } catch (final ExecutionException e) {
                // The result fails before the handler hears of it; should a callback then throw,
                // fail's second setException on the result is ignored.
                if (result != null) {
                    result.setException(e.getCause());
                }
                noReply(handler, e.getCause());
                return;
            }
            // A reply that is not a byte array throws ClassCastException here and goes to fail.
            final Object decoded = codec.deserialize((byte[]) reply);
            if (decoded instanceof ResponseStatus) {
                // A bare status carries no payload and no error code, hence null and 0.
                reply(handler, (ResponseStatus) decoded, null, 0, result);
            } else if (decoded instanceof ResponseMessage) {
                final ResponseMessage<?> message = (ResponseMessage<?>) decoded;
                reply(handler, message.getCode(), message.getPayload(), message.getErrorCode(), result);
            } else {
                throw new UnexpectedResponseException("Answer to " + request.getName() + " is no response: " + decoded);
            }
        } catch (final Throwable throwable) {
            fail(handler, throwable, result);
        }
    }

    private void noReply(final RetryableRequest<S, Q> handler, final Throwable cause) {
        if (cause instanceof TimeoutException) {
            handler.onRetry();
        } else if (cause instanceof SuspectedException) {
            handler.onUnreachable();
        } else if (cause instanceof NotConnectedException) {
            handler.onRetryTick();
        } else {
            handler.onFailure2(cause);
        }
    }

    @SuppressWarnings("unchecked")
    private void reply(final RetryableRequest<S, Q> handler, final ResponseStatus status, @Nullable final Object payload,
                       final int errorCode, @Nullable final SettableFuture<S> result) throws DeserializationException {
        if (status == ResponseStatus.OK) {
            // a sender that expects nothing ignores what comes
            final S response = responseType == Void.class ? null : (S) payload;
            // A null payload passes this check and reaches onResponse as null.
            if (response != null && !responseType.isInstance(response)) {
                throw new DeserializationException("Answer to " + request.getName() + " is a " + payload.getClass().getName()
                        + ", not a " + responseType.getName() + ".", null);
            }
            if (result != null) {
                result.set(response);
            }
            handler.onResponse(response);
            return;
        }
        if (result != null) {
            result.setException(status.toException());
        }
        switch (status) {
            case NOT_RESPONSIBLE:
                handler.onNotResponsible();
                break;
            case DENIED:
                handler.onDenied();
                break;
            case BUSY:
                handler.onBusy();
                break;
            default:
                // FAILED and any other status not named above land here; error code 0, as for a
                // bare status, falls back to the status's own exception.
                handler.onFailure2(errorCode != 0 ? ResponseMessage.buildException(request, errorCode, status) : status.toException());
        }
    }

    /**
     * If onResponse threw after the result was set, the result keeps its value and only the
     * handler learns of the failure.
     */
    private void fail(final RetryableRequest<S, Q> handler, final Throwable throwable, @Nullable final SettableFuture<S> result) {
        if (result != null) {
            result.setException(throwable);
        }
        try {
            handler.onFailure2(throwable);
        } catch (final Throwable second) {
            // An exception from onFailure2 itself is reported, not rethrown, so it never leaves
            // the listener.
            ErrorReporter.report("Handler of " + request.getName() + " failed on " + throwable, second);
        }
    }
}
