/*
 * Replication entry that names only a client id and no topic. The creation time and vector clock
 * are kept by BucketEntry, and getKey returns the client id.
 */
package session;

import request.BucketEntry;
import filter.Filter;

public class ClientSessionSubscriptionRemoveAllReplicationRequest extends BucketEntry
{
    private final String clientId;

    public ClientSessionSubscriptionRemoveAllReplicationRequest(long creation, Filter vectorClock, String clientId)
    {
        super(creation, vectorClock);
        this.clientId = clientId;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionRemoveAllReplicationRequest";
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
