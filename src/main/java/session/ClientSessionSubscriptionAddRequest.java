/*
 * Timed request that adds one Account topic for a client. The creation time goes to TimedRequest,
 * and getKey returns the client id. Unlike the replication variant, it carries no vector clock.
 */
package session;

import topic.Account;
import request.TimedRequest;

public class ClientSessionSubscriptionAddRequest extends TimedRequest
{
    private final String clientId;
    private final Account topic;

    public ClientSessionSubscriptionAddRequest(long creation, String clientId, Account topic)
    {
        super(creation);
        this.clientId = clientId;
        this.topic = topic;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionAddRequest";
    }

    public String getClientId()
    {
        return clientId;
    }

    public Account getTopic()
    {
        return topic;
    }

    @Override
    public String getKey()
    {
        return clientId;
    }
}
