/*
 * Groups several AttributeReplicationRequest entries into one request. Unlike its elements, it is
 * not a BucketEntry and defines no key of its own.
 */
package attribute;

import com.google.common.collect.ImmutableList;

import request.Request;

public class AttributeReplicationBatchedRequest implements Request
{
    private final ImmutableList<AttributeReplicationRequest> requests;

    public AttributeReplicationBatchedRequest(ImmutableList<AttributeReplicationRequest> requests)
    {
        this.requests = requests;
    }

    public ImmutableList<AttributeReplicationRequest> getRequests()
    {
        return requests;
    }

    @Override public String getName()
    {
        return "AttributeReplicationBatchedRequest";
    }
}
