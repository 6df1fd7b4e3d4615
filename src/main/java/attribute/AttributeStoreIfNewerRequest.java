/*
 * Store request for a compound key that also carries a timestamp and a replicate flag. The class
 * only holds these values and makes no comparison itself; the value array is kept by reference.
 */
package attribute;

import key.CompoundKey;

public class AttributeStoreIfNewerRequest extends AttributeKeyRequest
{
    private final byte[] value;
    private final long timestamp;
    private final boolean replicate;

    public AttributeStoreIfNewerRequest(CompoundKey compoundKey, byte[] value, long timestamp, boolean replicate)
    {
        super(compoundKey);

        this.value = value;
        this.timestamp = timestamp;
        this.replicate = replicate;
    }

    public byte[] getValue()
    {
        return value;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public boolean isReplicate()
    {
        return replicate;
    }

    @Override
    public String getName()
    {
        return "AttributeStoreIfNewerRequest";
    }
}
