/*
 * Keeps in-memory dropped-message statistics for one node: per-client and per-group counters in
 * two concurrent maps, the last drop time for each drop type, and a time series of node-wide
 * totals. Drop events arrive through listeners registered on the event hub and go to the two
 * record methods. Those methods update the last drop time and then the entry for that id, creating
 * it only while its map is under the configured size. initialize must run before anything else,
 * because it reads the limits, builds the time series and schedules two repeating tasks. One task
 * samples registry counters into the series; the other removes entries that have not been updated
 * recently.
 */
package app.brabevex;

import annotation.NotNull2;
import app.executor.BackgroundExecutorQualifier;
import config.ConfigReader;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import metrics.MetricNames;

import event.EventHub;
import app.logging.EventLogger;
import config.ClusterConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class DroppedMessageMetricsImpl implements DroppedMessageMetrics {

    private static final Logger LOG = LoggerFactory.getLogger(DroppedMessageMetricsImpl.class);

    // metric store
    private DroppedMessageSeries timeSeries;
    /**
     * Keyed by client id. Entries are created by recordClientDroppedMessage, removed by the
     * cleaner or clearClientMetrics, and never exceed maxClientEntries through creation here.
     */
    private final @NotNull2 ConcurrentHashMap<String, ClientDroppedMessageMetrics> clientMetrics;
    private final @NotNull2 ConcurrentHashMap<String, GroupDroppedMessageMetrics> groupMetrics;

    // injected services
    private final @NotNull2 ConfigReader configuration;
    private final @NotNull2 ListeningScheduledExecutorService scheduler;
    private final @NotNull2 ListeningExecutorService executor;
    private final @NotNull2 ClusterConfiguration metricsConfig;
    private final @NotNull2 MetricRegistry metricRegistry;

    /**
     * Zero until initialize runs. A zero interval would make sampleMetrics divide by zero; a zero
     * entry limit stops any new map entry from being created.
     */
    private int timestampIntervalMillis;
    private int maxClientEntries;
    private int maxGroupEntries;

    /**
     * One field per drop type, written by whichever thread records a drop and read by
     * getLastDroppedTime on other threads; volatile makes each write visible. A value of zero
     * means no drop of that type has been seen since start-up.
     */
    private volatile long lastInternalErrorTime;
    private volatile long lastClientQueueFullTime;
    private volatile long lastExtensionPreventedTime;
    private volatile long lastQos0MemoryExceededTime;
    private volatile long lastQos0ChannelNotWritableTime;
    private volatile long lastMaxPacketSizeExceededTime;
    private volatile long lastSharedInternalErrorTime;
    private volatile long lastSharedQos0MemoryExceededTime;
    private volatile long lastSharedClientQueueFullTime;

    /**
     * Kept as fields so tests can call run() directly instead of waiting for the scheduler.
     */
    @VisibleForTesting
    PeriodicFlushTask flushTask;
    @VisibleForTesting
    StaleEntryCleaner cleanupTask;

    private final EventHub eventSource;

    @Inject
    public DroppedMessageMetricsImpl(
            final @NotNull2 ConfigReader configuration,
            final @BackgroundExecutorQualifier @NotNull2 ListeningScheduledExecutorService scheduler,
            final @BackgroundExecutorQualifier @NotNull2 ListeningExecutorService executor,
            final @NotNull2 ClusterConfiguration metricsConfig,
            final @NotNull2 EventHub eventSource,
            final @NotNull2 MetricRegistry metricRegistry) {
        this.configuration = configuration;
        this.scheduler = scheduler;
        this.executor = executor;
        this.metricsConfig = metricsConfig;
        this.eventSource = eventSource;
        this.metricRegistry = metricRegistry;
        clientMetrics = new ConcurrentHashMap<>();
        groupMetrics = new ConcurrentHashMap<>();
    }

    @Override
    @PostConstruct
    public void initialize() {
        // Method references route every client drop and group drop published on the hub into the
        // two record methods below.
        eventSource.addClientDropListener(this::recordClientDroppedMessage);
        eventSource.addGroupDropListener(this::recordGroupDroppedMessage);

        final int maxSamples = configuration
                .getInt("control-center.local.dropped.message.total.metric.map.max.size");

        timestampIntervalMillis = configuration
                .getInt("control-center.local.dropped.message.total.metric.timestamp.interval");

        maxClientEntries = configuration
                .getInt("control-center.local.dropped.message.client.metric.map.max.size");

        maxGroupEntries = configuration
                .getInt("control-center.local.dropped.message.group.metric.map.max.size");

        // The series must exist before the flush task is scheduled, because sampleMetrics writes
        // into it without a null check. Its label is the node id from the cluster configuration.
        timeSeries = new DroppedMessageSeries(maxSamples, timestampIntervalMillis);
        timeSeries.setLabel(metricsConfig.getNodeId());

        final int writeSchedulerDelay = configuration
                .getInt("control-center.local.dropped.message.total.metric.write.scheduler.delay");

        final long initialCleanDelay = configuration
                .getLong("control-center.local.dropped.message.metric.initial.clean.delay");

        final long cleanDelay = configuration
                .getLong("control-center.local.dropped.message.metric.clean.delay");

        flushTask = new PeriodicFlushTask();
        // The cleaner's expiry age is the initial clean delay value, not cleanDelay; cleanDelay
        // only sets how often it runs.
        cleanupTask = new StaleEntryCleaner(initialCleanDelay);

        // With a fixed delay, each run starts writeSchedulerDelay milliseconds after the previous
        // one ends, so sampling runs never overlap.
        scheduler.scheduleWithFixedDelay(flushTask, writeSchedulerDelay, writeSchedulerDelay, TimeUnit.MILLISECONDS);
        // The cleaner runs first after initialCleanDelay and then every cleanDelay milliseconds.
        scheduler.scheduleWithFixedDelay(cleanupTask, initialCleanDelay, cleanDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void recordClientDroppedMessage(final @NotNull2 String clientId, final @NotNull2 DroppedMessageType type) {
        // The last drop time is updated for every type and before the size check, so it moves even
        // when no per-client entry can be stored.
        recordLastDropTime(type);
        // new entries are only created while the map is below its size limit
        final ClientDroppedMessageMetrics metrics =
                clientMetrics.computeIfAbsent(clientId, key -> {
                    // When the map is full, the mapping function returns null because the key is
                    // absent, and computeIfAbsent stores nothing. Example: with a limit of 2 and
                    // clients a and b present, a drop for client c returns null and is skipped,
                    // while drops for a and b still count. The size check and the insert are not
                    // one atomic step across keys, so concurrent new clients can briefly push the
                    // size past the limit.
                    if (clientMetrics.size() < maxClientEntries) {
                        return new ClientDroppedMessageMetrics();
                    }
                    return clientMetrics.get(clientId);
                });

        if (metrics == null) {
            return;
        }

        // Only the six non-shared types have client counters. A shared type reaches the default
        // branch and returns before the update time is set, although an empty entry may already
        // have been created above.
        switch (type) {
            case INTERNAL_ERROR -> metrics.incrementInternalErrorCount();
            case CLIENT_MESSAGE_QUEUE_FULL -> metrics.incrementClientQueueFullCount();
            case EXTENSION_PREVENTED -> metrics.incrementExtensionPreventedCount();
            case QOS_0_MEMORY_EXCEEDED -> metrics.incrementQos0MemoryExceededCount();
            case QOS_0_CHANNEL_NOT_WRITABLE -> metrics.incrementQos0ChannelNotWritableCount();
            case MAX_PACKET_SIZE_EXCEEDED -> metrics.incrementMaxPacketSizeExceededCount();
            default -> {
                LOG.debug("Unknown dropped message type '{}' for client: '{}'", type.name(), clientId);
                return;
            }
        }

        // Refreshing this keeps the entry from being removed by the stale-entry cleaner.
        metrics.setLastUpdateTime(System.currentTimeMillis());
    }

    @Override
    public void recordGroupDroppedMessage(final @NotNull2 String groupId, final @NotNull2 DroppedMessageType type) {
        recordLastDropTime(type);
        // new entries are only created while the map is below its size limit
        final GroupDroppedMessageMetrics metrics =
                groupMetrics.computeIfAbsent(groupId, key -> {
                    // The same limit rule as for clients applies, using maxGroupEntries: once the
                    // map is full, drops for new group ids are not stored.
                    if (groupMetrics.size() < maxGroupEntries) {
                        return new GroupDroppedMessageMetrics();
                    }
                    return groupMetrics.get(groupId);
                });

        if (metrics == null) {
            return;
        }

        // Only the three shared types have group counters. Any other type is logged at debug level
        // and ignored, apart from its last drop time.
        switch (type) {
            case SHARED_INTERNAL_ERROR -> metrics.incrementSharedInternalErrorCount();
            case SHARED_CLIENT_MESSAGE_QUEUE_FULL -> metrics.incrementSharedClientQueueFullCount();
            case SHARED_QOS_0_MEMORY_EXCEEDED -> metrics.incrementSharedQos0MemoryExceededCount();
            default -> {
                LOG.debug("Unknown dropped message type '{}' for group: '{}'", type.name(), groupId);
                return;
            }
        }

        metrics.setLastUpdateTime(System.currentTimeMillis());
    }

    @Override
    public void clearClientMetrics() {
        // Removes every entry. Later drops create entries again, up to the size limit.
        clientMetrics.clear();
    }

    @Override
    public void clearGroupMetrics() {
        groupMetrics.clear();
    }

    @Override
    public @NotNull2 ImmutableMap<String, ClientDroppedMessageMetrics> getClientMetrics() {
        // The copy fixes which ids are present at call time, but its values are the same live
        // metric objects, so their counts keep changing after the copy is returned.
        return ImmutableMap.copyOf(clientMetrics);
    }

    @Override
    public @NotNull2 ImmutableMap<String, GroupDroppedMessageMetrics> getGroupMetrics() {
        return ImmutableMap.copyOf(groupMetrics);
    }

    @Override
    public @NotNull2 DroppedMessageSeries getTimeSeries() {
        // Returns null if initialize has not yet run.
        return timeSeries;
    }

    @Override
    public void sampleMetrics() {
        // The timestamp is rounded down to a multiple of the interval. Example: with a 60000 ms
        // interval and a clock of 1000125000, the result is 1000080000. All six samples share this
        // key, and a second run in the same interval overwrites that key instead of adding a new
        // one.
        final long timestamp = System.currentTimeMillis() / timestampIntervalMillis * timestampIntervalMillis;
        sampleInternalErrorSeries(timestamp);
        sampleClientQueueFullSeries(timestamp);
        sampleExtensionPreventedSeries(timestamp);
        sampleQos0MemoryExceededSeries(timestamp);
        sampleQos0ChannelNotWritableSeries(timestamp);
        sampleMaxPacketSizeExceededSeries(timestamp);
        // This is logged only if all six samples were written; an exception in any of them skips
        // it and is caught by the flush task.
        EventLogger.log("DroppedMessageMetricsUpdated");
    }

    @Override
    public long getLastDroppedTime(final @NotNull2 DroppedMessageType type) {
        // The default branch is reached only by SHARED_CLIENT_MESSAGE_QUEUE_FULL, the one constant
        // not listed.
        return switch (type) {
            case INTERNAL_ERROR -> lastInternalErrorTime;
            case CLIENT_MESSAGE_QUEUE_FULL -> lastClientQueueFullTime;
            case EXTENSION_PREVENTED -> lastExtensionPreventedTime;
            case QOS_0_MEMORY_EXCEEDED -> lastQos0MemoryExceededTime;
            case QOS_0_CHANNEL_NOT_WRITABLE -> lastQos0ChannelNotWritableTime;
            case MAX_PACKET_SIZE_EXCEEDED -> lastMaxPacketSizeExceededTime;
            case SHARED_INTERNAL_ERROR -> lastSharedInternalErrorTime;
            case SHARED_QOS_0_MEMORY_EXCEEDED -> lastSharedQos0MemoryExceededTime;
            default -> lastSharedClientQueueFullTime;
        };
    }

    /**
     * The clock is read once, so the stored time is the moment the drop was recorded. All nine
     * types have a branch, so every drop updates exactly one field.
     */
    private void recordLastDropTime(final @NotNull2 DroppedMessageType type) {
        final long currentTime = System.currentTimeMillis();
        switch (type) {
            case INTERNAL_ERROR -> lastInternalErrorTime = currentTime;
            case CLIENT_MESSAGE_QUEUE_FULL -> lastClientQueueFullTime = currentTime;
            case EXTENSION_PREVENTED -> lastExtensionPreventedTime = currentTime;
            case QOS_0_MEMORY_EXCEEDED -> lastQos0MemoryExceededTime = currentTime;
            case QOS_0_CHANNEL_NOT_WRITABLE -> lastQos0ChannelNotWritableTime = currentTime;
            case MAX_PACKET_SIZE_EXCEEDED -> lastMaxPacketSizeExceededTime = currentTime;
            case SHARED_INTERNAL_ERROR -> lastSharedInternalErrorTime = currentTime;
            case SHARED_CLIENT_MESSAGE_QUEUE_FULL -> lastSharedClientQueueFullTime = currentTime;
            case SHARED_QOS_0_MEMORY_EXCEEDED -> lastSharedQos0MemoryExceededTime = currentTime;
        }
    }

    /**
     * Each sampler takes the node-wide total from the registry counter with the matching name, not
     * a sum over the client map. A counter that is not registered is sampled as 0.
     */
    private void sampleInternalErrorSeries(final long timestamp) {
        final Counter counter = metricRegistry.getCounters().get(MetricNames.DROPPED_INTERNAL_ERROR.getName());
        timeSeries.addInternalErrorSample(timestamp, counter != null ? counter.getCount() : 0L);
    }

    private void sampleClientQueueFullSeries(final long timestamp) {
        final Counter counter = metricRegistry.getCounters().get(MetricNames.DROPPED_CLIENT_QUEUE_FULL.getName());
        timeSeries.addClientQueueFullSample(timestamp, counter != null ? counter.getCount() : 0L);
    }

    private void sampleExtensionPreventedSeries(final long timestamp) {
        final Counter counter = metricRegistry.getCounters().get(MetricNames.DROPPED_EXTENSION_PREVENTED.getName());
        timeSeries.addExtensionPreventedSample(timestamp, counter != null ? counter.getCount() : 0L);
    }

    private void sampleQos0MemoryExceededSeries(final long timestamp) {
        final Counter counter = metricRegistry.getCounters().get(MetricNames.DROPPED_QOS_0_MEMORY_EXCEEDED.getName());
        timeSeries.addQos0MemoryExceededSample(timestamp, counter != null ? counter.getCount() : 0L);
    }

    private void sampleQos0ChannelNotWritableSeries(final long timestamp) {
        final Counter counter = metricRegistry.getCounters().get(MetricNames.DROPPED_QOS_0_NOT_WRITABLE.getName());
        timeSeries.addQos0ChannelNotWritableSample(timestamp, counter != null ? counter.getCount() : 0L);
    }

    private void sampleMaxPacketSizeExceededSeries(final long timestamp) {
        final Counter counter = metricRegistry.getCounters().get(MetricNames.DROPPED_MAX_PACKET_SIZE_EXCEEDED.getName());
        timeSeries.addMaxPacketSizeExceededSample(timestamp, counter != null ? counter.getCount() : 0L);
    }

    /**
     * Removes client and group entries whose last update is older than expiryMillis. Removal
     * happens in two passes: a scan collects candidate ids, then computeIfPresent checks each one
     * again under that key's lock and drops it by returning null. An entry that receives a drop
     * between the scan and the recheck is therefore kept.
     */
    class StaleEntryCleaner implements Runnable {

        private final long expiryMillis;

        StaleEntryCleaner(final long expiryMillis) {
            this.expiryMillis = expiryMillis;
        }

        @Override
        public void run() {
            final long now = System.currentTimeMillis();
            final List<String> staleClientIds = new ArrayList<>();
            for (final Map.Entry<String, ClientDroppedMessageMetrics> entry : clientMetrics.entrySet()) {
                // Uses one now for the whole run. Example: with an expiry of 60000 and now at
                // 200000, an entry last updated at 130000 is 70000 old and removed; one updated at
                // 150000 is kept.
                if (now - entry.getValue().getLastUpdateTime() > expiryMillis) {
                    staleClientIds.add(entry.getKey());
                }
            }
            for (final String id : staleClientIds) {
                clientMetrics.computeIfPresent(id,
                        (key, value) -> now - value.getLastUpdateTime() > expiryMillis ? null : value);
            }
            final List<String> staleGroupIds = new ArrayList<>();
            for (final Map.Entry<String, GroupDroppedMessageMetrics> entry : groupMetrics.entrySet()) {
                if (now - entry.getValue().getLastUpdateTime() > expiryMillis) {
                    staleGroupIds.add(entry.getKey());
                }
            }
            for (final String id : staleGroupIds) {
                groupMetrics.computeIfPresent(id,
                        (key, value) -> now - value.getLastUpdateTime() > expiryMillis ? null : value);
            }
        }
    }

    class PeriodicFlushTask implements Runnable {

        @Override
        public void run() {
            // The catch is needed because, under scheduleWithFixedDelay, an exception escaping run
            // stops all later runs. Catching it here keeps sampling going after a failure.
            try {
                sampleMetrics();
            } catch (final Exception exception) {
                LOG.debug("Exception thrown while writing in local in memory dropped message store: ", exception);
            }
        }
    }
}
