package key;

/**
 * One attribute of a client: the name its attributes are held under, and the attribute's own key.
 */
public class CompoundKey {

    private final AttributeName key;
    private final String attribute;

    public CompoundKey(final AttributeName key, final String attribute) {
        this.key = key;
        this.attribute = attribute;
    }

    public AttributeName getKey() {
        return key;
    }

    public String getAttribute() {
        return attribute;
    }
}
