/*
 * Completes a settable future with a Boolean result. On any result other than false, it first
 * records the provider's client info as last updated on the Pagination object. Failures are passed
 * on to the future unchanged.
 */
package ui.callbacks;

import annotation.Nullable2;

import app.packet.Pagination;

import client.model.ClientServiceProvider;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

public class LoginResultCallback implements FutureCallback<Boolean> {

    private final Pagination listener;
    private final ClientServiceProvider source;
    private final SettableFuture<Boolean> future;

    public LoginResultCallback(final Pagination listener, final ClientServiceProvider source, final SettableFuture<Boolean> future) {
        this.listener = listener;
        this.source = source;
        this.future = future;
    }

    public void handleResult(@Nullable2 final Boolean x) {
        // a null result also counts as success
        final var success = !(x != null && !x);
        if (success) {
            listener.setLastUpdated(source.getClientInfo());
        }
        // The raw value, null included, is set after the update, so anyone waiting on the future
        // finds the update already done.
        future.set(x);
    }

    @Override
    public void onFailure(final Throwable t) {
        future.setException(t);
    }

    @Override
    public void onSuccess(@Nullable2 final Boolean x) {
        handleResult(x);
    }

}
