/*
 * Keyed request that removes a set of topics from one client. It keeps its own timestamp and
 * vector clock fields instead of extending BucketEntry. The constructor throws
 * NullPointerException for a null vector clock, client id or topic set before storing any field.
 * The timestamp is a primitive and needs no check. getKey returns the client id.
 */
package session;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import annotation.NotNull;
import filter.Filter;
import request.KeyedRequest;

public class ClientSessionSubscriptionBatchedRemoveReplicationRequest implements KeyedRequest
{
    private final long timestamp;
    private final Filter vectorClock;

    private final String clientId;
    /**
     * Topics here are plain strings, while the add variants hold Account objects.
     */
    private final ImmutableSet<String> topics;

    public ClientSessionSubscriptionBatchedRemoveReplicationRequest(long timestamp, @NotNull Filter vectorClock, @NotNull String clientId,
                                                                    @NotNull ImmutableSet<String> topics)
    {
        Preconditions.checkNotNull(vectorClock, "Vector Clock must not be null");
        Preconditions.checkNotNull(clientId, "Client id must not be null");
        Preconditions.checkNotNull(topics, "Topics must not be null");

        this.timestamp = timestamp;
        this.vectorClock = vectorClock;
        this.clientId = clientId;
        this.topics = topics;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public Filter getVectorClock()
    {
        return vectorClock;
    }

    public String getClientId()
    {
        return clientId;
    }

    public ImmutableSet<String> getTopics()
    {
        return topics;
    }

    @Override
    public String getName()
    {
        return "ClientSessionSubscriptionBatchedRemoveReplicationRequest";
    }

    @Override
    public String getKey()
    {
        return clientId;
    }
}
