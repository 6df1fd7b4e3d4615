package query;

import cluster.ClusterConfig;

/**
 * The keys that one node is handed when the nodes of the cluster change: those that it now owns or
 * holds a replica of.
 */
public class RetainedQuery {

    private final String nodeId;
    private final ClusterConfig clusterConfig;
    private final int replicaCount;

    public RetainedQuery(final String nodeId, final ClusterConfig clusterConfig, final int replicaCount) {
        this.nodeId = nodeId;
        this.clusterConfig = clusterConfig;
        this.replicaCount = replicaCount;
    }

    /**
     * @param key the key whose owner and replicas hold the data.
     */
    public boolean matches(final String key) {
        return nodeId.equals(clusterConfig.getOwner(key)) || clusterConfig.getReplicas(key, replicaCount).contains(nodeId);
    }
}
