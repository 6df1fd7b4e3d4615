package state;

/**
 * Posted when an export starts: its start time and the number of nodes that take part, 0 when
 * another node coordinates it.
 */
public class ExportStarted {

    private final long timestamp;
    private final int nodeCount;

    public ExportStarted(final long timestamp, final int nodeCount) {
        this.timestamp = timestamp;
        this.nodeCount = nodeCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getNodeCount() {
        return nodeCount;
    }
}
