/*
 * Replication entry that stores a payload at a compound key. The creation time and vector clock
 * are passed to BucketEntry, and getKey returns the inner key's name.
 */
package attribute;

import key.CompoundKey;
import request.BucketEntry;
import filter.Filter;

public class AttributeReplicateStoreRequest extends BucketEntry
{
    private final CompoundKey compoundKey;
    private final byte[] payload;

    public AttributeReplicateStoreRequest(CompoundKey compoundKey, byte[] payload, long creation, Filter vectorClock)
    {
        super(creation, vectorClock);
        this.compoundKey = compoundKey;
        // The array is kept by reference, not copied, so later changes by the caller show through
        // getPayload.
        this.payload = payload;
    }

    public CompoundKey getCompoundKey()
    {
        return compoundKey;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    @Override
    public String getKey()
    {
        return compoundKey.getKey().getName();
    }

    @Override public String getName()
    {
        return "AttributeReplicateStoreRequest";
    }
}
