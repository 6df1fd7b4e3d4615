/*
 * Read request for a compound key; the null check and getKey come from AttributeKeyRequest.
 */
package attribute;

import key.CompoundKey;

public class AttributeRetrieveRequest extends AttributeKeyRequest
{
    public AttributeRetrieveRequest(CompoundKey compoundKey)
    {
        super(compoundKey);
    }

    @Override public String getName()
    {
        return "AttributeRetrieveRequest";
    }
}
