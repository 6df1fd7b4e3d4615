package attribute;

import key.ReplicationKey;
import request.BucketEntry;
import filter.Filter;

/**
 * Replication entry addressed through a ReplicationKey. A null key fails only when getKey is
 * called.
 */
public class AttributeReplicationRequest extends BucketEntry
{
    private final ReplicationKey replicationKey;

    public AttributeReplicationRequest(ReplicationKey replicationKey, long creation, Filter vectorClock)
    {
        super(creation, vectorClock);
        this.replicationKey = replicationKey;
    }

    public ReplicationKey getReplicationKey()
    {
        return replicationKey;
    }

    @Override
    public String getKey()
    {
        return replicationKey.getKey().getName();
    }

    @Override public String getName()
    {
        return "AttributeReplicationRequest";
    }
}
