/*
 * Stores six time series of node-wide dropped-message totals, one sorted map per drop reason, each
 * mapping a sample timestamp to a count. The metrics implementation calls one add method per
 * reason for each sampling run. Each add method may evict the oldest sample before inserting, so a
 * series keeps about maxSamples entries over a window of maxSamples times sampleIntervalMillis.
 * The getters return the live maps themselves, so readers see later samples and can iterate them
 * in timestamp order while sampling continues.
 */
package app.brabevex;

import annotation.Label;
import annotation.NotNull2;
import annotation.Nullable2;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

@LazySingleton
@Label
public class DroppedMessageSeries {
    private final @NotNull2 ConcurrentSkipListMap<Long, Long> internalErrorSeries;
    private final @NotNull2 ConcurrentSkipListMap<Long, Long> clientQueueFullSeries;
    private final @NotNull2 ConcurrentSkipListMap<Long, Long> extensionPreventedSeries;
    private final @NotNull2 ConcurrentSkipListMap<Long, Long> qos0MemoryExceededSeries;
    private final @NotNull2 ConcurrentSkipListMap<Long, Long> qos0ChannelNotWritableSeries;
    private final @NotNull2 ConcurrentSkipListMap<Long, Long> maxPacketSizeExceededSeries;
    /**
     * Set once from the node id by the metrics implementation; it stays null until then.
     */
    private final AtomicReference<String> label;
    private final int maxSamples;
    private final int sampleIntervalMillis;

    public DroppedMessageSeries(final int maxSamples, final int sampleIntervalMillis) {
        label = new AtomicReference<>();
        this.maxSamples = maxSamples;
        this.sampleIntervalMillis = sampleIntervalMillis;
        internalErrorSeries = new ConcurrentSkipListMap<>();
        clientQueueFullSeries = new ConcurrentSkipListMap<>();
        extensionPreventedSeries = new ConcurrentSkipListMap<>();
        qos0MemoryExceededSeries = new ConcurrentSkipListMap<>();
        qos0ChannelNotWritableSeries = new ConcurrentSkipListMap<>();
        maxPacketSizeExceededSeries = new ConcurrentSkipListMap<>();
    }

    public @NotNull2 ConcurrentSkipListMap<Long, Long> getInternalErrorSeries() {
        return internalErrorSeries;
    }

    public @NotNull2 ConcurrentSkipListMap<Long, Long> getClientQueueFullSeries() {
        return clientQueueFullSeries;
    }

    public @NotNull2 ConcurrentSkipListMap<Long, Long> getExtensionPreventedSeries() {
        return extensionPreventedSeries;
    }

    public @NotNull2 ConcurrentSkipListMap<Long, Long> getQos0MemoryExceededSeries() {
        return qos0MemoryExceededSeries;
    }

    public @NotNull2 ConcurrentSkipListMap<Long, Long> getQos0ChannelNotWritableSeries() {
        return qos0ChannelNotWritableSeries;
    }

    public @NotNull2 ConcurrentSkipListMap<Long, Long> getMaxPacketSizeExceededSeries() {
        return maxPacketSizeExceededSeries;
    }

    public @Nullable2 String getLabel() {
        return label.get();
    }

    public void setLabel(final @NotNull2 String label) {
        this.label.set(label);
    }

    public int getMaxSamples() {
        return maxSamples;
    }

    public int getSampleIntervalMillis() {
        return sampleIntervalMillis;
    }

    /**
     * synchronized makes the eviction check and the insert one step relative to all other add
     * calls. A sample for an existing timestamp replaces the old count without growing the series.
     */
    public synchronized void addInternalErrorSample(final long timestamp, final long count) {
        if (shouldEvict(timestamp, internalErrorSeries)) {
            internalErrorSeries.remove(internalErrorSeries.firstKey());
        }
        internalErrorSeries.put(timestamp, count);
    }

    public synchronized void addClientQueueFullSample(final long timestamp, final long count) {
        if (shouldEvict(timestamp, clientQueueFullSeries)) {
            clientQueueFullSeries.remove(clientQueueFullSeries.firstKey());
        }
        clientQueueFullSeries.put(timestamp, count);
    }

    public synchronized void addExtensionPreventedSample(final long timestamp, final long count) {
        if (shouldEvict(timestamp, extensionPreventedSeries)) {
            extensionPreventedSeries.remove(extensionPreventedSeries.firstKey());
        }
        extensionPreventedSeries.put(timestamp, count);
    }

    public synchronized void addQos0MemoryExceededSample(final long timestamp, final long count) {
        if (shouldEvict(timestamp, qos0MemoryExceededSeries)) {
            qos0MemoryExceededSeries.remove(qos0MemoryExceededSeries.firstKey());
        }
        qos0MemoryExceededSeries.put(timestamp, count);
    }

    public synchronized void addQos0ChannelNotWritableSample(final long timestamp, final long count) {
        if (shouldEvict(timestamp, qos0ChannelNotWritableSeries)) {
            qos0ChannelNotWritableSeries.remove(qos0ChannelNotWritableSeries.firstKey());
        }
        qos0ChannelNotWritableSeries.put(timestamp, count);
    }

    public synchronized void addMaxPacketSizeExceededSample(final long timestamp, final long count) {
        if (shouldEvict(timestamp, maxPacketSizeExceededSeries)) {
            maxPacketSizeExceededSeries.remove(maxPacketSizeExceededSeries.firstKey());
        }
        maxPacketSizeExceededSeries.put(timestamp, count);
    }

    // The oldest sample is dropped once the series is full and spans the whole sampling window.
    private boolean shouldEvict(final long timestamp, final ConcurrentSkipListMap series) {
        final boolean exceedsMaxSamples = series.size() >= maxSamples;
        if (!exceedsMaxSamples) {
            return false;
        }

        // The raw map type makes firstKey return Object, hence the cast.
        final long oldestTimestamp = (Long) series.firstKey();
        return timestamp - oldestTimestamp >= maxSamples * sampleIntervalMillis;
    }
}
