package key;

import com.google.common.collect.ImmutableMap;

/**
 * The attributes of one client, by attribute key, as one node hands them over to another.
 */
public class ReplicationKey {

    private final AttributeName key;
    private final ImmutableMap<String, byte[]> attributes;

    public ReplicationKey(final AttributeName key, final ImmutableMap<String, byte[]> attributes) {
        this.key = key;
        this.attributes = attributes;
    }

    public AttributeName getKey() {
        return key;
    }

    public ImmutableMap<String, byte[]> getAttributes() {
        return attributes;
    }
}
