package statistics;

/**
 * The statistics of one cluster node, as the dashboard shows them. A value of -1 is not known.
 */
public class NodeStats {

    private final long cpu;
    private final long heapUsed;
    private final long heapMax;
    private final long diskUsed;
    private final long diskTotal;
    private final long startTime;
    private final long incomingPublishes;
    private final long outgoingPublishes;
    private final String version;
    private final String hostname;
    private final long bytesRead;
    private final long bytesWritten;
    private final long bytesReadPerSecond;
    private final long bytesWrittenPerSecond;
    private final int count;

    public NodeStats(final long cpu, final long heapUsed, final long heapMax, final long diskUsed, final long diskTotal,
                     final long startTime, final long incomingPublishes, final long outgoingPublishes,
                     final String version, final String hostname, final long bytesRead, final long bytesWritten,
                     final long bytesReadPerSecond, final long bytesWrittenPerSecond, final int count) {
        this.cpu = cpu;
        this.heapUsed = heapUsed;
        this.heapMax = heapMax;
        this.diskUsed = diskUsed;
        this.diskTotal = diskTotal;
        this.startTime = startTime;
        this.incomingPublishes = incomingPublishes;
        this.outgoingPublishes = outgoingPublishes;
        this.version = version;
        this.hostname = hostname;
        this.bytesRead = bytesRead;
        this.bytesWritten = bytesWritten;
        this.bytesReadPerSecond = bytesReadPerSecond;
        this.bytesWrittenPerSecond = bytesWrittenPerSecond;
        this.count = count;
    }

    /**
     * @return the use of all cores of the node, in percent.
     */
    public long getCpu() {
        return cpu;
    }

    /**
     * @return the bytes of the JVM heap in use.
     */
    public long getHeapUsed() {
        return heapUsed;
    }

    /**
     * @return the bytes the JVM heap may grow to.
     */
    public long getHeapMax() {
        return heapMax;
    }

    /**
     * @return the bytes in use on the disk of the node's data folder.
     */
    public long getDiskUsed() {
        return diskUsed;
    }

    /**
     * @return the size in bytes of the disk of the node's data folder.
     */
    public long getDiskTotal() {
        return diskTotal;
    }

    /**
     * @return when the node started, in milliseconds since the epoch.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the PUBLISH messages received from clients.
     */
    public long getIncomingPublishes() {
        return incomingPublishes;
    }

    /**
     * @return the PUBLISH messages sent to clients.
     */
    public long getOutgoingPublishes() {
        return outgoingPublishes;
    }

    public String getVersion() {
        return version;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * @return the bytes of MQTT messages received in total.
     */
    public long getBytesRead() {
        return bytesRead;
    }

    /**
     * @return the bytes of MQTT messages sent in total.
     */
    public long getBytesWritten() {
        return bytesWritten;
    }

    public long getBytesReadPerSecond() {
        return bytesReadPerSecond;
    }

    public long getBytesWrittenPerSecond() {
        return bytesWrittenPerSecond;
    }

    /**
     * @return the CPU cores of the node.
     */
    public int getCount() {
        return count;
    }
}
