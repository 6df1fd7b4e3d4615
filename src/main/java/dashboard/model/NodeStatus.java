package dashboard.model;

import statistics.NodeStats;

import java.util.NavigableMap;

/**
 * What one cluster node tells the dashboard of itself.
 */
public class NodeStatus {

    private final NodeStats stats;
    private final NavigableMap<Long, Long> history;

    public NodeStatus(final NodeStats stats, final NavigableMap<Long, Long> history) {
        this.stats = stats;
        this.history = history;
    }

    public NodeStats getStats() {
        return stats;
    }

    /**
     * @return the clients connected to the node, by the time they were counted in milliseconds
     * since the epoch.
     */
    public NavigableMap<Long, Long> getHistory() {
        return history;
    }
}
