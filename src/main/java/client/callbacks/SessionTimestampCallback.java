/*
 * When an upstream ClientStore result arrives, records the current time in a shared
 * AtomicReference, asks the service provider to refresh and then completes the Boolean future. An
 * upstream failure fails the future and leaves the timestamp as it was.
 */
package client.callbacks;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import client.model.ClientServiceProvider;
import client.model.ClientStore;

import annotation.Nullable;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;

public class SessionTimestampCallback implements FutureCallback {
    private final AtomicReference<LocalDateTime> timestamp;
    private final SettableFuture<Boolean> future;
    private final ClientServiceProvider service;

    public SessionTimestampCallback(AtomicReference<LocalDateTime> timestamp, SettableFuture<Boolean> future, ClientServiceProvider service) {
        this.timestamp = timestamp;
        this.future = future;
        this.service = service;
    }

    /**
     * The ClientStore value itself is ignored; only the fact that the upstream call succeeded
     * matters.
     */
    public void handleResult(@Nullable ClientStore s) {
        timestamp.set(LocalDateTime.now());

        // The timestamp is already set when refresh runs, and the future completes only after
        // refresh returns.
        service.refresh(null);

        future.set(null);
    }

    @Override
    public void onFailure(Throwable throwable) {
        future.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable Object o) {
        handleResult((ClientStore) o);
    }
}
