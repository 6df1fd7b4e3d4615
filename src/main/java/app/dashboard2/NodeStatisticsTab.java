/*
 * Shows one node's statistics as a two-column grid of caption and value labels, built once in the
 * constructor and refreshed in place by update. The constructor adds every row before it calls
 * update, so each value label is already in the grid when it first gets text. Only the CPU figure
 * and the two publish totals are checked for a negative reading; the other values go through the
 * shared formatting helpers as given.
 */
package app.dashboard2;

import app.controlcenter.UiUtils;
import app.packet.KeyLabel;
import app.packet.ValueLabel;

import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

import statistics.NodeStats;

import java.text.NumberFormat;

/**
 * The statistics of one cluster node, in the order of the help text of {@link NodeStatisticsLayout}:
 * one caption and one value a row. A value the node does not know is shown as "n/a".
 */
class NodeStatisticsTab extends GridLayout {

    /**
     * Text for a reading below zero, used by the CPU row and by count.
     */
    private static final String UNKNOWN = "n/a";

    private final NumberFormat numberFormat;
    private final Label cpu = new ValueLabel();
    private final Label heap = new ValueLabel();
    private final Label disk = new ValueLabel();
    private final Label runningSince = new ValueLabel();
    private final Label incomingPublishes = new ValueLabel();
    private final Label outgoingPublishes = new ValueLabel();
    private final Label version = new ValueLabel();
    private final Label hostname = new ValueLabel();
    private final Label bytesRead = new ValueLabel();
    private final Label bytesWritten = new ValueLabel();
    private final Label bytesReadPerSecond = new ValueLabel();
    private final Label bytesWrittenPerSecond = new ValueLabel();

    /**
     * Two columns and twelve rows match the twelve addRow calls below: each call fills the caption
     * cell and the value cell of the next row in order.
     */
    NodeStatisticsTab(final NodeStats stats, final NumberFormat numberFormat) {
        super(2, 12);
        // Kept for count, which formats the publish totals with it.
        this.numberFormat = numberFormat;
        setStyleName("hmq-dashboard-node-statistics-tab");
        setMargin(true);
        setSpacing(true);
        addRow("CPU", cpu);
        addRow("JVM Memory", heap);
        addRow("Disc Space", disk);
        addRow("Running Since", runningSince);
        addRow("Total Inbound Publish Messages", incomingPublishes);
        addRow("Total Outbound Publish Messages", outgoingPublishes);
        addRow("Version", version);
        addRow("Hostname", hostname);
        addRow("Total Inbound Volume", bytesRead);
        addRow("Total Outbound Volume", bytesWritten);
        addRow("Inbound Network Traffic", bytesReadPerSecond);
        addRow("Outbound Network Traffic", bytesWrittenPerSecond);
        update(stats);
    }

    /**
     * Shows the newer statistics of the node in place.
     */
    void update(final NodeStats stats) {
        // A negative reading stands for unknown; otherwise the figure gets a percent sign, e.g. 37
        // becomes "37 %".
        cpu.setValue(stats.getCpu() < 0 ? UNKNOWN : stats.getCpu() + " %");
        // Heap and disk are both shown as used over the limit, each side formatted as a byte size.
        heap.setValue(UiUtils.formatBytes(stats.getHeapUsed()) + " / " + UiUtils.formatBytes(stats.getHeapMax()));
        disk.setValue(UiUtils.formatBytes(stats.getDiskUsed()) + " / " + UiUtils.formatBytes(stats.getDiskTotal()));
        // The start time appears twice: as a timestamp and, in parentheses, as the time elapsed
        // since then, after conversion to a local date-time.
        runningSince.setValue(UiUtils.formatTimestamp(stats.getStartTime()) + " ("
                + UiUtils.formatTimeAgo(UiUtils.toLocalDateTime(stats.getStartTime())) + ")");
        incomingPublishes.setValue(count(stats.getIncomingPublishes()));
        outgoingPublishes.setValue(count(stats.getOutgoingPublishes()));
        version.setValue(stats.getVersion());
        hostname.setValue(stats.getHostname());
        bytesRead.setValue(UiUtils.formatBytes(stats.getBytesRead()));
        bytesWritten.setValue(UiUtils.formatBytes(stats.getBytesWritten()));
        // Per-second rates are formatted as byte sizes with "/s" appended.
        bytesReadPerSecond.setValue(UiUtils.formatBytes(stats.getBytesReadPerSecond()) + "/s");
        bytesWrittenPerSecond.setValue(UiUtils.formatBytes(stats.getBytesWrittenPerSecond()) + "/s");
    }

    private void addRow(final String caption, final Label value) {
        addComponents(new KeyLabel(caption), value);
    }

    /**
     * A negative total becomes "n/a"; any other value is formatted with the number format passed
     * to the constructor, so digit grouping follows that format.
     */
    private String count(final long count) {
        return count < 0 ? UNKNOWN : numberFormat.format(count);
    }
}
