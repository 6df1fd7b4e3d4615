package task;

import app.cluster.transport.ClusterCommunicationService;
import cluster.ClusterConfig;
import limit.LimitProvider;

/**
 * The handover of data keyed by client id. The sessions of the clients connected to this node are
 * handed over like the others, so the limit provider is not needed.
 */
public class ClusterTask extends RetainedTask {

    public ClusterTask(final ClusterCommunicationService dispatcher, final ClusterConfig clusterConfig, final int count,
                       final LimitProvider limitProvider) {
        super(dispatcher, clusterConfig, count);
    }
}
