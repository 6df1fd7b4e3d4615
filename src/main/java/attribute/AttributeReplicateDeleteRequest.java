/*
 * Replication entry that deletes the attribute at a compound key. The creation time and vector
 * clock are passed to BucketEntry. getKey returns the name of the key held inside the compound
 * key.
 */
package attribute;

import key.CompoundKey;
import request.BucketEntry;
import filter.Filter;

public class AttributeReplicateDeleteRequest extends BucketEntry
{
    private final CompoundKey compoundKey;

    public AttributeReplicateDeleteRequest(CompoundKey compoundKey, long creation, Filter vectorClock)
    {
        super(creation, vectorClock);
        // Not null-checked here, so a null key only fails later in getKey.
        this.compoundKey = compoundKey;
    }

    public CompoundKey getCompoundKey()
    {
        return compoundKey;
    }

    @Override
    public String getKey()
    {
        return compoundKey.getKey().getName();
    }

    @Override public String getName()
    {
        return "AttributeReplicateDeleteRequest";
    }
}
