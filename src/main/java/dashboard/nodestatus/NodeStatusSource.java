/*
 * Builds a NodeStatus for this node on demand from its injected metric readers, the JVM and the
 * host. The host name and the version are fixed once at construction; every call to getNodeStatus
 * reads each metric anew, blocks on its future, and packs the values into NodeStats together with
 * a one-entry connection history stamped with the current time.
 */
package dashboard.nodestatus;

import com.google.common.util.concurrent.Futures;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import dashboard.model.NodeStatus;
import metrics.CounterSnapshotMetric;
import metrics.CounterSnapshotMetricTwo;
import metrics.CpuTotalMetric;
import metrics.DiskSpaceMetric;
import metrics.HeapMemoryMetric;
import metrics.IntegerGaugeMetric;
import metrics.IntegerGaugeMetricTwo;
import metrics.LongCounterMetric;
import metrics.LongGaugeMetric;
import metrics.LongGaugeMetricTwo;
import model.CounterSnapshot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import stats.ConnectionStats;
import statistics.NodeStats;

import javax.inject.Inject;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TreeMap;

/**
 * The status of this node, read from its metrics and its JVM.
 */
@LazySingleton
public class NodeStatusSource {

    private static final Logger LOG = LoggerFactory.getLogger(NodeStatusSource.class);

    private final CpuTotalMetric cpu;
    private final HeapMemoryMetric heap;
    private final DiskSpaceMetric disk;
    private final CounterSnapshotMetric incomingPublishes;
    private final CounterSnapshotMetricTwo outgoingPublishes;
    private final LongGaugeMetric bytesRead;
    private final LongGaugeMetricTwo bytesWritten;
    private final IntegerGaugeMetric bytesReadPerSecond;
    private final IntegerGaugeMetricTwo bytesWrittenPerSecond;
    private final LongCounterMetric connections;
    /**
     * Read once from ConnectionStats at construction.
     */
    private final String version;
    /**
     * Resolved once at construction; an empty string when the local host name cannot be resolved.
     */
    private final String hostname;

    @Inject
    public NodeStatusSource(final CpuTotalMetric cpu, final HeapMemoryMetric heap, final DiskSpaceMetric disk,
                            final CounterSnapshotMetric incomingPublishes, final CounterSnapshotMetricTwo outgoingPublishes,
                            final LongGaugeMetric bytesRead, final LongGaugeMetricTwo bytesWritten,
                            final IntegerGaugeMetric bytesReadPerSecond, final IntegerGaugeMetricTwo bytesWrittenPerSecond,
                            final LongCounterMetric connections, final ConnectionStats connectionStats) {
        this.cpu = cpu;
        this.heap = heap;
        this.disk = disk;
        this.incomingPublishes = incomingPublishes;
        this.outgoingPublishes = outgoingPublishes;
        this.bytesRead = bytesRead;
        this.bytesWritten = bytesWritten;
        this.bytesReadPerSecond = bytesReadPerSecond;
        this.bytesWrittenPerSecond = bytesWrittenPerSecond;
        this.connections = connections;
        this.version = connectionStats.getVersion();
        this.hostname = hostname();
    }

    /**
     * The metric readers answer at once, so their futures are done here.
     */
    public NodeStatus getNodeStatus() {
        // Futures.getUnchecked blocks until the value is there and rethrows a failure as an
        // unchecked exception, so one failing metric fails the whole status.
        final long heapUsed = Futures.getUnchecked(heap.getValue());
        // Read before the total, which the reading sets.
        final long diskUsed = Futures.getUnchecked(disk.getValue());
        // Heap max comes from a separate call after the heap reading; the JVM start time is in
        // milliseconds since the epoch, and the processor count is what Runtime reports to the
        // JVM. Publish counts pass through count, which turns a null snapshot into -1.
        final NodeStats stats = new NodeStats(Futures.getUnchecked(cpu.getValue()), heapUsed, heap.getMaxMemory(),
                diskUsed, disk.getTotalSpace(), ManagementFactory.getRuntimeMXBean().getStartTime(),
                count(Futures.getUnchecked(incomingPublishes.getValue())), count(Futures.getUnchecked(outgoingPublishes.getValue())),
                version, hostname, Futures.getUnchecked(bytesRead.getValue()), Futures.getUnchecked(bytesWritten.getValue()),
                Futures.getUnchecked(bytesReadPerSecond.getValue()), Futures.getUnchecked(bytesWrittenPerSecond.getValue()),
                Runtime.getRuntime().availableProcessors());
        // A single entry keyed by the current time in milliseconds; for example 42 connections
        // read at time T gives the map {T=42}.
        final TreeMap<Long, Long> history = new TreeMap<>();
        history.put(System.currentTimeMillis(), Futures.getUnchecked(connections.getValue()));
        return new NodeStatus(stats, history);
    }

    /**
     * @return the count, or -1 for a counter that is not registered.
     */
    private static long count(final CounterSnapshot snapshot) {
        return snapshot == null ? -1 : snapshot.getCount();
    }

    private static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException e) {
            // A failed lookup is logged at debug and does not stop construction; the empty string
            // is used instead.
            LOG.debug("The host name of this node is not known.", e);
            return "";
        }
    }
}
