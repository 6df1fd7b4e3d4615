/*
 * Timed request that removes one topic, given as a plain string, for a client. The creation time
 * goes to TimedRequest, and getKey returns the client id. No argument is checked for null.
 */
package session;

import request.TimedRequest;

public class ClientSessionSubscriptionRemoveRequest extends TimedRequest
{
    private final String clientId;
    private final String topic;

    public ClientSessionSubscriptionRemoveRequest(long creation, String clientId, String topic)
    {
        super(creation);
        this.clientId = clientId;
        this.topic = topic;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionRemoveRequest";
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getTopic()
    {
        return topic;
    }

    @Override
    public String getKey()
    {
        return clientId;
    }
}
