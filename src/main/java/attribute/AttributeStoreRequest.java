/*
 * Store request carrying a value for a compound key; the value array is stored by reference and is
 * not copied.
 */
package attribute;

import key.CompoundKey;

public class AttributeStoreRequest extends AttributeKeyRequest
{
    private final byte[] value;

    public AttributeStoreRequest(CompoundKey compoundKey, byte[] value)
    {
        super(compoundKey);
        this.value = value;
    }

    public byte[] getValue()
    {
        return value;
    }

    @Override public String getName()
    {
        return "AttributeStoreRequest";
    }
}
