package app.request;

import annotation.NotNull2;
import com.google.common.util.concurrent.ListenableFuture;
import request.Request;

/**
 * Receiver that returns the response to a request as a future.
 *
 * @param <E> The request
 * @param <T> The response
 */
public interface AsyncRequestReceiver<E extends Request, T> {

    /**
     * Returns the response as a future instead of answering a listener.
     */
    @NotNull2 ListenableFuture<T> handleAsync(@NotNull2 E request, @NotNull2 String senderId);
}
