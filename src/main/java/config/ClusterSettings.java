package config;

/**
 * The settings of requests between nodes.
 */
public class ClusterSettings {

    private final int replicaCount;
    private final long requestTimeout;

    public ClusterSettings(final int replicaCount, final long requestTimeout) {
        this.replicaCount = replicaCount;
        this.requestTimeout = requestTimeout;
    }

    /**
     * @return how many other nodes hold a replica of each key.
     */
    public int getReplicaCount() {
        return replicaCount;
    }

    /**
     * @return milliseconds a node waits for the answer to a request.
     */
    public long getRequestTimeout() {
        return requestTimeout;
    }
}
