/*
 * Second step of the client detail lookup. It completes the shared future with ClientDetails built
 * from the wrapper captured at construction and the fetched session, or with the fetch's failure.
 */
package client.callbacks;

import client.model.ClientDetailSessionWrapper;
import client.model.ClientDetails;
import client.model.ClientSession;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import annotation.Nullable;

public class ClientSessionCallback implements FutureCallback {
    private final SettableFuture<ClientDetails> future;
    private final ClientDetailSessionWrapper session;

    public ClientSessionCallback(SettableFuture<ClientDetails> future, ClientDetailSessionWrapper session) {
        this.future = future;
        this.session = session;
    }

    /**
     * A null session is not an error here; it is passed into ClientDetails as it is.
     */
    public void handleSession(@Nullable ClientSession s) {
        future.set(new ClientDetails(session, s));
    }

    @Override
    public void onFailure(Throwable throwable) {
        future.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable Object o) {
        handleSession((ClientSession) o);
    }
}
