package app.cluster.transport;

import com.google.common.base.Charsets;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.Nullable;

import config.ClusterConfiguration;

import org.jgroups.Address;
import org.jgroups.stack.AddressGenerator;
import org.jgroups.util.UUID;

/**
 * This AddressGenerator creates an address from the {@link ClusterConfiguration#getNodeId()}.
 *
 */
@LazySingleton
public class ClusterIdAddressGenerator implements AddressGenerator {

    private static final IllegalArgumentException LONG_ID_EXCEPTION = new IllegalArgumentException("Cluster IDs must not be longer than 8Byte.");

    private final ClusterConfiguration clusterConfiguration;

    @Inject
    public ClusterIdAddressGenerator(final ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
    }

    @Override
    public Address generateAddress() {
        final String clusterId = clusterConfiguration.getNodeId();
        // The low half of the UUID holds exactly 8 bytes. The limit counts UTF-8 bytes, not
        // characters: five two-byte characters make 10 bytes and are rejected.
        if (clusterId.getBytes(Charsets.UTF_8).length > 8) {
            throw LONG_ID_EXCEPTION;
        }

        final long leastSignificantBits;

        final byte[] utf8ClusterId = clusterId.getBytes(Charsets.UTF_8);

        if (utf8ClusterId.length == 8) {
            leastSignificantBits = Longs.fromByteArray(utf8ClusterId);
        } else {
            // Shorter ids are zero-padded at the end. fromByteArray is big-endian, so "node1"
            // fills the five high bytes and the low three stay zero.
            final byte[] array = new byte[8];
            System.arraycopy(utf8ClusterId, 0, array, 0, utf8ClusterId.length);
            leastSignificantBits = Longs.fromByteArray(array);
        }

        // A zero most significant half marks the address as built from a cluster id.
        // addressToClusterId depends on this.
        return new UUID(0, leastSignificantBits);
    }

    /**
     * @param uuid an address of a Node (see {@link #generateAddress()}).
     * @return the clusterId of a node, given the node's address, or <code>null</code> if the address was not generated from a cluster id.
     */
    @Nullable
    public String addressToClusterId(final UUID uuid) {
        // A nonzero high half means the address did not come from generateAddress.
        if (uuid.getMostSignificantBits() != 0) {
            return null;
        }
        final long least = uuid.getLeastSignificantBits();
        final byte[] bytes = Longs.toByteArray(least);
        // trim strips the zero padding, but it also strips leading and trailing spaces of the id
        // itself, so " a" comes back as "a".
        return new String(bytes, Charsets.UTF_8).trim();
    }

}
