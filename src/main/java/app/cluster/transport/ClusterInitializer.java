package app.cluster.transport;

/**
 * Builds this node's cluster channel and its protocol stack from the cluster configuration, for
 * {@link ClusterCommunicationService#initialize}.
 */
public interface ClusterInitializer {
}
