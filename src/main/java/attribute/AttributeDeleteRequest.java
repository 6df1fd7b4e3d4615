/*
 * Delete request for a compound key; the null check and getKey both come from AttributeKeyRequest.
 */
package attribute;

import key.CompoundKey;

public class AttributeDeleteRequest extends AttributeKeyRequest
{
    public AttributeDeleteRequest(CompoundKey compoundKey)
    {
        super(compoundKey);
    }

    @Override public String getName()
    {
        return "AttributeDeleteRequest";
    }
}
