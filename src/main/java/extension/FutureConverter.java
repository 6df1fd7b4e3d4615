/*
 * Bridges a Guava ListenableFuture to a CompletableFuture by completing the latter from a callback
 * on the former, with the same result or the same failure.
 */
package extension;

import annotation.NotNull;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.CompletableFuture;

/**
 * Turns the node's futures into those that extensions are given.
 */
public final class FutureConverter {

    private FutureConverter() {
    }

    public static <T> @NotNull CompletableFuture<T> toCompletableFuture(@NotNull final ListenableFuture<T> future) {
        final CompletableFuture<T> completable = new CompletableFuture<>();
        // The direct executor runs the callback on whichever thread completes the source future,
        // or at once here if that future is already done.
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(final T result) {
                completable.complete(result);
            }

            @Override
            public void onFailure(final Throwable t) {
                completable.completeExceptionally(t);
            }
        }, MoreExecutors.directExecutor());
        return completable;
    }
}
