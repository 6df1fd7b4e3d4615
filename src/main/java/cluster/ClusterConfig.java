package cluster;

import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;

import javax.inject.Inject;
import java.util.Set;

/**
 * Which node owns a key and which nodes hold its replicas. A node alone owns every key and has no replicas.
 */
@LazySingleton
public class ClusterConfig {

    private final String nodeId;

    @Inject
    public ClusterConfig(final ClusterConfiguration clusterConfiguration) {
        this.nodeId = clusterConfiguration.getNodeId();
    }

    public String getOwner(final String key) {
        return nodeId;
    }

    /**
     * @return the nodes, other than the owner, that hold a replica of the key; at most count of them.
     */
    public Set<String> getReplicas(final String key, final int count) {
        return ImmutableSet.of();
    }

    public Set<String> getNodeIds() {
        return ImmutableSet.of(nodeId);
    }
}
