/*
 * Timed request that adds a set of Account topics for one client. Unlike most requests here, it
 * rejects a null client id or topic set at construction. getKey returns the client id.
 */
package session;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import annotation.NotNull;
import topic.Account;
import request.TimedRequest;

public class ClientSessionSubscriptionBatchedAddRequest extends TimedRequest
{
    private final String clientId;
    private final ImmutableSet<Account> topics;

    public ClientSessionSubscriptionBatchedAddRequest(long timestamp, @NotNull String clientId, @NotNull ImmutableSet<Account> topics)
    {
        // Java requires super to run first, so the timestamp is already set when a null argument
        // makes checkNotNull throw NullPointerException.
        super(timestamp);

        Preconditions.checkNotNull(clientId, "Client id must not be null");
        Preconditions.checkNotNull(topics, "Topics must not be null");

        this.clientId = clientId;
        this.topics = topics;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionBatchedAddRequest";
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
