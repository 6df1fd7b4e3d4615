/*
 * Stores a fetched client set in a ClientStore and signals completion through a Void future, so
 * waiters learn when the store has been filled.
 */
package client.callbacks;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import client.model.ClientInfo;
import client.model.ClientStore;

import annotation.Nullable;

import java.util.Set;

public class ClientSetCallback implements FutureCallback {
    private final SettableFuture<Void> future;
    private final ClientStore store;

    public ClientSetCallback(SettableFuture<Void> future, ClientStore store) {
        this.future = future;
        this.store = store;
    }

    public void handleClients(@Nullable Set<ClientInfo> s) {
        // A null set fails the future and leaves the store untouched, while an empty set is still
        // stored.
        if (s == null) {
            future.setException(new NullPointerException("Client-Set is null"));
        } else {
            store.setClients(s);

            // Completed only after setClients returns, so anyone waiting on the future sees the
            // store already updated.
            future.set(null);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        future.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable Object o) {
        handleClients((Set<ClientInfo>) o);
    }
}
