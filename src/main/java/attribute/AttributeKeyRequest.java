package attribute;

import com.google.common.base.Preconditions;

import key.CompoundKey;
import request.KeyedRequest;

/**
 * Base for requests addressed by a compound key. The null check here means getKey never meets
 * a null compoundKey.
 */
public abstract class AttributeKeyRequest implements KeyedRequest
{
    private final CompoundKey compoundKey;

    protected AttributeKeyRequest(CompoundKey compoundKey)
    {
        Preconditions.checkNotNull(compoundKey, "compoundKey must not be null");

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
}
