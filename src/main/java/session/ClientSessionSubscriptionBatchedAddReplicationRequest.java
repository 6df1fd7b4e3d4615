/*
 * Replication entry that adds a whole set of Account topics for one client in a single entry. The
 * time and vector clock go to BucketEntry, and getKey returns the client id.
 */
package session;

import com.google.common.collect.ImmutableSet;

import topic.Account;
import request.BucketEntry;
import filter.Filter;

public class ClientSessionSubscriptionBatchedAddReplicationRequest extends BucketEntry
{
    private final String clientId;
    private final ImmutableSet<Account> topics;

    public ClientSessionSubscriptionBatchedAddReplicationRequest(long timestamp, Filter vectorClock, String clientId,
                                                                 ImmutableSet<Account> topics)
    {
        // This constructor names the first argument timestamp, but it fills the same BucketEntry
        // slot that other entries call creation.
        super(timestamp, vectorClock);
        this.clientId = clientId;
        this.topics = topics;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionBatchedAddReplicationRequest";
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
