/*
 * Connection listener that completes its status future with NOT_CONNECTED when told the client is
 * not connected, so whatever waits on that future sees that outcome.
 */
package cluster.publish.status;

import annotation.NotNull;

import com.google.common.util.concurrent.SettableFuture;

import delivery.ClientConnections;

import delivery.ClientHandle;

public class NotConnectedCallback implements ClientConnections.ConnectionListener {

    private @NotNull final SettableFuture<ClientHandle> statusFuture;

    public NotConnectedCallback(@NotNull SettableFuture<ClientHandle> statusFuture) {
        this.statusFuture = statusFuture;
    }

    @Override
    public void onNotConnected() {
        statusFuture.set(ClientHandle.NOT_CONNECTED);
    }
}
