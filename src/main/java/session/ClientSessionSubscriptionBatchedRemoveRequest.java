/*
 * Keyed request that removes a set of topic strings for one client, with the timestamp held in its
 * own field. No argument is checked for null, so getKey can return null.
 */
package session;

import com.google.common.collect.ImmutableSet;

import request.KeyedRequest;

public class ClientSessionSubscriptionBatchedRemoveRequest implements KeyedRequest
{
    private final long timestamp;
    private final String clientId;
    private final ImmutableSet<String> topics;

    public ClientSessionSubscriptionBatchedRemoveRequest(long timestamp, String clientId, ImmutableSet<String> topics)
    {
        this.timestamp = timestamp;
        this.clientId = clientId;
        this.topics = topics;
    }

    public long getTimestamp()
    {
        return timestamp;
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
        return "ClientSessionSubscriptionBatchedRemoveRequest";
    }

    @Override
    public String getKey()
    {
        return clientId;
    }
}
