package task;

import app.cluster.transport.ClusterCommunicationService;
import app.futures.FutureUtils;
import app.retry.RetryDecision;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import query.RetainedQuery;

import java.util.function.BiFunction;

/**
 * The handover of one kind of data that a store holds: one load to each other node of the cluster,
 * with the query of the keys that the node now owns or replicates.
 */
public class RetainedTask {

    private final ClusterCommunicationService dispatcher;
    private final ClusterConfig clusterConfig;
    private final int count;

    /**
     * @param count the replica count.
     */
    public RetainedTask(final ClusterCommunicationService dispatcher, final ClusterConfig clusterConfig, final int count) {
        this.dispatcher = dispatcher;
        this.clusterConfig = clusterConfig;
        this.count = count;
    }

    /**
     * @param load starts the load of the keys of the query to the node.
     * @return done once every load has ended.
     */
    public ListenableFuture<Void> run(final BiFunction<String, RetainedQuery, ListenableFuture<RetryDecision>> load) {
        final ImmutableList.Builder<ListenableFuture<RetryDecision>> loads = ImmutableList.builder();
        for (final String node : clusterConfig.getNodeIds()) {
            if (!node.equals(dispatcher.getNodeId())) {
                loads.add(load.apply(node, new RetainedQuery(node, clusterConfig, count)));
            }
        }
        return FutureUtils.transformToVoid(Futures.allAsList(loads.build()));
    }
}
