/*
 * Replication entry that adds one Account topic for a client. The creation time and vector clock
 * are passed to BucketEntry. getKey returns the client id, so all entries for the same client
 * share one key.
 */
package session;

import topic.Account;
import request.BucketEntry;
import filter.Filter;

public class ClientSessionSubscriptionAddReplicationRequest extends BucketEntry
{
    private final String clientId;
    private final Account topic;

    public ClientSessionSubscriptionAddReplicationRequest(long creation, Filter vectorClock, String clientId, Account topic)
    {
        super(creation, vectorClock);
        this.clientId = clientId;
        this.topic = topic;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionAddReplicationRequest";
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
