/*
 * Keyed request that holds only a client id, returned by both getClientId and getKey. Unlike the
 * shared variant, it has no @NotNull marks.
 */
package session;

import request.KeyedRequest;

public class ClientSessionSubscriptionGetRequest implements KeyedRequest
{
    private final String clientId;

    public ClientSessionSubscriptionGetRequest(String clientId)
    {
        this.clientId = clientId;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionGetRequest";
    }

    public String getClientId()
    {
        return clientId;
    }

    @Override
    public String getKey()
    {
        return clientId;
    }
}
