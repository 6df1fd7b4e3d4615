package cluster;

import annotation.Nullable;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterators;
import com.google.common.hash.Hashing;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;

import javax.inject.Inject;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Which node owns a key and which nodes hold its replicas: a consistent hash ring over the ids of
 * the nodes that have joined, the same on every node that knows the same nodes. A key belongs to
 * the first node at or after its hash on the ring, and its replicas to the next other nodes; when a
 * node joins or leaves, only the keys next to its points move. A node that knows of no joined node
 * owns every key itself.
 */
@LazySingleton
public class ClusterConfig {

    /**
     * Points of each node on the ring: the more, the more evenly the keys spread.
     */
    private static final int POINTS = 100;

    private final String nodeId;
    private volatile ImmutableSet<String> nodeIds;
    private volatile ImmutableSortedMap<Integer, String> ring;

    @Inject
    public ClusterConfig(final ClusterConfiguration clusterConfiguration) {
        this.nodeId = clusterConfiguration.getNodeId();
        setNodeIds(ImmutableSet.of());
    }

    public String getOwner(final String key) {
        return nodesFrom(key).next();
    }

    /**
     * @return the nodes, other than the owner, that hold a replica of the key; at most count of them.
     */
    public Set<String> getReplicas(final String key, final int count) {
        final Set<String> replicas = new LinkedHashSet<>();
        final Iterator<String> nodes = nodesFrom(key);
        final String owner = nodes.next();
        while (nodes.hasNext() && replicas.size() < count) {
            final String node = nodes.next();
            if (!node.equals(owner)) {
                replicas.add(node);
            }
        }
        return replicas;
    }

    /**
     * @param withoutThisNode true asks where the key goes once this node has left.
     * @return the owner of the key, or null if no node is left to own it.
     */
    @Nullable
    public String getNodeFor(final String key, final boolean withoutThisNode) {
        final Iterator<String> nodes = nodesFrom(key);
        while (nodes.hasNext()) {
            final String node = nodes.next();
            if (!withoutThisNode || !node.equals(nodeId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * The node joins the ring.
     */
    public synchronized void nodeJoining(final String nodeId) {
        setNodeIds(ImmutableSet.<String>builder().addAll(nodeIds).add(nodeId).build());
    }

    public Set<String> getNodeIds() {
        return nodeIds;
    }

    /**
     * @param nodeIds the nodes that have joined.
     */
    public synchronized void setNodeIds(final Collection<String> nodeIds) {
        final ImmutableSet<String> nodes = ImmutableSortedSet.copyOf(nodeIds.isEmpty() ? ImmutableSet.of(nodeId) : nodeIds);
        final TreeMap<Integer, String> points = new TreeMap<>();
        for (final String node : nodes) {
            for (int i = 0; i < POINTS; i++) {
                // two nodes on one point: the first in order keeps it, on every node alike
                points.putIfAbsent(hash(node + "#" + i), node);
            }
        }
        this.ring = ImmutableSortedMap.copyOfSorted(points);
        this.nodeIds = nodes;
    }

    /**
     * @return the nodes of the ring's points from the key's hash on, once round the ring.
     */
    private Iterator<String> nodesFrom(final String key) {
        final ImmutableSortedMap<Integer, String> points = ring;
        final int hash = hash(key);
        return Iterators.concat(points.tailMap(hash, true).values().iterator(), points.headMap(hash, false).values().iterator());
    }

    private static int hash(final String text) {
        return Hashing.murmur3_32_fixed().hashString(text, Charsets.UTF_8).asInt();
    }
}
