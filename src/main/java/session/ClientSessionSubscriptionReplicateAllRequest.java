/*
 * Wraps an ImmutableSet of ClientSessionSubscriptionReplicationRequest entries so they travel as
 * one request. It defines no key or timestamp of its own, and it stores the set as passed.
 */
package session;

import com.google.common.collect.ImmutableSet;

import request.Request;

public class ClientSessionSubscriptionReplicateAllRequest implements Request
{
    private final ImmutableSet<ClientSessionSubscriptionReplicationRequest> replications;

    public ClientSessionSubscriptionReplicateAllRequest(ImmutableSet<ClientSessionSubscriptionReplicationRequest> replications)
    {
        this.replications = replications;
    }

    @Override public String getName()
    {
        return "ClientSessionSubscriptionReplicateAllRequest";
    }

    public ImmutableSet<ClientSessionSubscriptionReplicationRequest> getReplications()
    {
        return replications;
    }
}
