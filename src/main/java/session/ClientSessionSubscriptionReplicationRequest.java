/*
 * Replication entry carrying a set of Account topics for one client, with the creation time and
 * vector clock passed to BucketEntry. getKey returns the client id. It matches
 * ClientSessionSubscriptionBatchedAddReplicationRequest in fields and key, and differs only in
 * getName and its argument names.
 */
package session;

import com.google.common.collect.ImmutableSet;

import topic.Account;
import request.BucketEntry;
import filter.Filter;

public class ClientSessionSubscriptionReplicationRequest extends BucketEntry
{
    private final String clientId;
    private final ImmutableSet<Account> topics;

    public ClientSessionSubscriptionReplicationRequest(long creation, Filter vectorClock, String clientId, ImmutableSet<Account> topics)
    {
        super(creation, vectorClock);
        this.clientId = clientId;
        this.topics = topics;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionReplicationRequest";
    }

    public String getClientId()
    {
        return clientId;
    }

    public ImmutableSet<Account> getTopics()
    {
        return topics;
    }

    @Override
    public String getKey()
    {
        return clientId;
    }
}
