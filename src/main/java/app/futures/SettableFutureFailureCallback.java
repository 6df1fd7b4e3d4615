/*
 * FailureCallback that fails the given SettableFuture with the reported throwable, so a failure
 * path completes the pending result.
 */
package app.futures;

import annotation.NotNull;

import com.google.common.util.concurrent.SettableFuture;

public class SettableFutureFailureCallback implements FailureCallback
{
    @NotNull
    final SettableFuture future;

    public SettableFutureFailureCallback(@NotNull final SettableFuture future)
    {
        this.future = future;
    }

    @Override
    public void onError(@NotNull final Throwable t)
    {
        future.setException(t);
    }
}
