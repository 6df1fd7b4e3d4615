package dashboard;

import com.google.common.util.concurrent.ListenableFuture;

import dashboard.model.NodeStatus;

import java.util.List;

/**
 * Fetches per-node dashboard data; each call returns a future instead of blocking.
 */
public interface NodeDataFetcher extends Runnable {

    /**
     * Fetch the current status of a single node.
     *
     * @param nodeId the identifier of the node
     */
    ListenableFuture<NodeStatus> fetchNodeStatus(String nodeId);

    /**
     * Fetch the attention log entries of a single node.
     *
     * @param nodeId the identifier of the node
     */
    ListenableFuture<List> fetchNodeAlarms(String nodeId);
}
