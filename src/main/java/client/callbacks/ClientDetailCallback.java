/*
 * Resolves one client's details into a SettableFuture owned by the caller, in up to two
 * asynchronous steps. The session wrapper that arrives in onSuccess decides the outcome. A null
 * wrapper fails the future. A wrapper whose session is missing or disconnected completes the
 * future at once. A connected session starts a detail fetch, and ClientSessionCallback completes
 * the same future with its result or failure.
 */
package client.callbacks;

import app.futures.FutureUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import client.model.ClientDetailService;
import client.model.ClientDetailServiceImpl;
import client.model.ClientDetailSessionWrapper;
import client.model.ClientDetails;

import annotation.Nullable;

public class ClientDetailCallback implements FutureCallback {
    private final SettableFuture<ClientDetails> future;
    private final String clientId;
    private final ClientDetailService clientService;

    public ClientDetailCallback(SettableFuture<ClientDetails> future, String clientId, ClientDetailServiceImpl clientDetailService) {
        this.future = future;
        this.clientId = clientId;
        this.clientService = clientDetailService;
    }

    public void handleSessionWrapper(@Nullable ClientDetailSessionWrapper wrapper) {
        if (wrapper == null) {
            future.setException(new NullPointerException("ClientDetailSessionWrapper not found!"));
        } else if (wrapper.getSession() == null) {
            // Without a session object there is nothing to fetch, so the result carries only the
            // wrapper. The disconnected branch below builds the same result.
            ClientDetails client = new ClientDetails();
            client.setSessionWrapper(wrapper);
            future.set(client);
        } else if (!wrapper.getSession().isConnected()) {
            ClientDetails client = new ClientDetails();
            client.setSessionWrapper(wrapper);
            future.set(client);
        } else {

            // Only a connected session reaches here. The future stays open until the chained
            // callback sets it.
            ClientSessionCallback specificClientCallback = new ClientSessionCallback(future, wrapper);

            FutureUtils.addCallback(clientService.fetchDetails(clientId, wrapper.getSession().getClientId()), specificClientCallback);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        future.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable Object o) {
        // The upstream future must yield a ClientDetailSessionWrapper or null, and a null value
        // lands in the first branch above.
        handleSessionWrapper((ClientDetailSessionWrapper) o);
    }
}
