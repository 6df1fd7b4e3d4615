/*
 * Replication entry that removes one topic for a client and holds that topic as an Account. The
 * non-replicated remove request holds a String instead. getKey returns the client id.
 */
package session;

import topic.Account;
import request.BucketEntry;
import filter.Filter;

public class ClientSessionSubscriptionRemoveReplicationRequest extends BucketEntry
{
    private final String clientId;
    private final Account topic;

    public ClientSessionSubscriptionRemoveReplicationRequest(long creation, Filter vectorClock, String clientId, Account topic)
    {
        super(creation, vectorClock);
        this.clientId = clientId;
        this.topic = topic;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionRemoveReplicationRequest";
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
