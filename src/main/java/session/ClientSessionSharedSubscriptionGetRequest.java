/*
 * Keyed request that holds only a client id, which both getClientId and getKey return. The
 * constructor does not check the id for null.
 */
package session;

import annotation.NotNull;
import request.KeyedRequest;

public class ClientSessionSharedSubscriptionGetRequest implements KeyedRequest
{
    @NotNull private final String clientId;

    public ClientSessionSharedSubscriptionGetRequest(@NotNull String clientId)
    {
        this.clientId = clientId;
    }

    @Override @NotNull public String getName()
    {
        return "ClientSessionSharedSubscriptionGetRequest";
    }

    public @NotNull String getClientId()
    {
        return clientId;
    }

    @Override @NotNull public String getKey()
    {
        return clientId;
    }
}
