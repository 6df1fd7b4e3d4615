/*
 * Keyed request naming a single attribute rather than a compound key. getKey returns
 * attributeName.getName(), so a null attributeName is accepted here and fails only when getKey is
 * called.
 */
package attribute;

import key.AttributeName;
import request.KeyedRequest;

public class AttributeRetrieveAttributeRequest implements KeyedRequest
{
    private final AttributeName attributeName;

    public AttributeRetrieveAttributeRequest(AttributeName attributeName)
    {
        this.attributeName = attributeName;
    }

    @Override
    public String getName()
    {
        return "AttributeRetrieveAttributeRequest";
    }

    @Override
    public String getKey()
    {
        return attributeName.getName();
    }

    public AttributeName getAttributeName()
    {
        return attributeName;
    }
}
