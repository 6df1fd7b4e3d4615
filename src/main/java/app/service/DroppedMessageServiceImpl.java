/*
 * Collects dropped-message figures from every node in the cluster. A fixed-delay task sends a
 * series request to the nodes, stores the answers keyed by each series' label, and then posts an
 * event. Per-client and per-group counts are fetched only when loadDroppedMessages runs. Those
 * per-node snapshots are merged by key, with counts summed and time ranges widened. Both results
 * sit in volatile fields that are replaced whole, so readers never need a lock.
 */
package app.service;

import app.brabevex.DroppedMessageMetrics;
import app.brabevex.DroppedMessageSeries;
import app.brabevex.DroppedMessageSnapshot;
import app.brabevex.ClientDroppedMessageMetrics;
import app.brabevex.GroupDroppedMessageMetrics;
import app.cluster.transport.ClusterCommunicationService;
import app.dropped.DroppedMessagesClearRequest;
import app.dropped.DroppedMessagesGetRequest;
import app.dropped.DroppedMessagesSeriesGetRequest;
import app.event.CountingEventBus;
import app.event.SingletonEventTwo;
import app.executor.BackgroundExecutorQualifier;
import app.retry.RetryRequestFactory;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import config.ConfigReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The drops of every node: the series are gathered from the nodes at the interval at which they
 * are sampled, and the page is told of each gathering; the drops per client and per group are
 * gathered when the page loads them, a client's or a group's counts summed over the nodes.
 */
@LazySingleton
public class DroppedMessageServiceImpl implements DroppedMessageService {

    private static final Logger log = LoggerFactory.getLogger(DroppedMessageServiceImpl.class);

    private final DroppedMessageMetrics metrics;
    private final String nodeId;
    private final ClusterCommunicationService communicationService;
    private final ListeningScheduledExecutorService scheduler;
    private final CountingEventBus eventBus;
    private final long gatherDelay;
    /**
     * Stays null until the first gathering succeeds; getDroppedMessages relies on that.
     */
    private volatile ImmutableMap<String, DroppedMessageSeries> series;
    /**
     * Starts with two empty maps, so the getters return empty maps before the first load rather
     * than null.
     */
    private volatile DroppedMessageSnapshot snapshot = new DroppedMessageSnapshot(ImmutableMap.of(), ImmutableMap.of());

    @Inject
    public DroppedMessageServiceImpl(final DroppedMessageMetrics metrics, final ClusterConfiguration clusterConfiguration,
                                     final ClusterCommunicationService communicationService,
                                     final @BackgroundExecutorQualifier ListeningScheduledExecutorService scheduler,
                                     final CountingEventBus eventBus, final ConfigReader configReader) {
        this.metrics = metrics;
        this.nodeId = clusterConfiguration.getNodeId();
        this.communicationService = communicationService;
        this.scheduler = scheduler;
        this.eventBus = eventBus;
        this.gatherDelay = configReader.getLong("control-center.local.dropped.message.total.metric.write.scheduler.delay");
    }

    @PostConstruct
    public void startGathering() {
        // The first run starts at once. Because gatherSeries only registers a callback, the delay
        // counts from sending, not from the answers. If answers take longer than the delay,
        // gatherings overlap, and the one whose callback runs last sets series.
        scheduler.scheduleWithFixedDelay(this::gatherSeries, 0, gatherDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the series last gathered; this node's own until the first gathering is done.
     */
    @Override
    public ImmutableMap<String, DroppedMessageSeries> getDroppedMessages() {
        // The volatile field is read once, so the null test and the returned value refer to the
        // same map.
        final ImmutableMap<String, DroppedMessageSeries> gathered = series;
        // Before any gathering completes, only this node's local series is returned, keyed by its
        // own node id.
        return gathered != null ? gathered : ImmutableMap.of(nodeId, metrics.getTimeSeries());
    }

    @Override
    public ListenableFuture<Void> loadDroppedMessages() {
        // If collecting fails, the returned future fails and snapshot keeps its previous value.
        // The merge runs on whichever thread completes the collection.
        return Futures.transform(communicationService.sendAndCollect(DroppedMessagesGetRequest.INSTANCE, DroppedMessageSnapshot.class,
                new RetryRequestFactory<>(DroppedMessageSnapshot.class), false), snapshots -> {
            // The merged snapshot replaces the old one in a single write, so the two getters below
            // always read maps from the same load.
            snapshot = merge(snapshots);
            return null;
        }, MoreExecutors.directExecutor());
    }

    @Override
    public Map<String, ClientDroppedMessageMetrics> getClientDroppedMessages() {
        return snapshot.getClientMetrics();
    }

    @Override
    public Map<String, GroupDroppedMessageMetrics> getSharedGroupDroppedMessages() {
        return snapshot.getGroupMetrics();
    }

    @Override
    public ListenableFuture<Void> clearDroppedMessages() {
        // The Boolean answers are ignored, and the reload starts only after every node's clear has
        // been collected. A failed clear fails the returned future without reloading. Otherwise
        // the future completes when the reload does.
        return Futures.transformAsync(communicationService.sendAndCollect(DroppedMessagesClearRequest.INSTANCE, Boolean.class,
                new RetryRequestFactory<>(Boolean.class), true), cleared -> loadDroppedMessages(), MoreExecutors.directExecutor());
    }

    private void gatherSeries() {
        // scheduleWithFixedDelay cancels all later runs once a run throws, so a synchronous
        // failure of sendAndCollect is caught here.
        try {
            Futures.addCallback(communicationService.sendAndCollect(DroppedMessagesSeriesGetRequest.INSTANCE, DroppedMessageSeries.class,
                    new RetryRequestFactory<>(DroppedMessageSeries.class), false), new FutureCallback<List<DroppedMessageSeries>>() {
                @Override
                public void onSuccess(final List<DroppedMessageSeries> gathered) {
                    // Keyed by label: a null entry or a series without a label is skipped. If two
                    // series share a label, the later one in the list replaces the earlier.
                    final Map<String, DroppedMessageSeries> byNode = new HashMap<>();
                    for (final DroppedMessageSeries nodeSeries : gathered) {
                        // a node that keeps no drops answers a series without a label
                        if (nodeSeries != null && nodeSeries.getLabel() != null) {
                            byNode.put(nodeSeries.getLabel(), nodeSeries);
                        }
                    }
                    // The immutable copy is published as a whole, so a reader sees either the old
                    // map or the new one.
                    series = ImmutableMap.copyOf(byNode);
                    // The event is posted after series is set, so a listener that calls
                    // getDroppedMessages sees the new map.
                    eventBus.post(SingletonEventTwo.getInstance());
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    // On failure series keeps its last value, and the next scheduled run tries
                    // again.
                    log.debug("The dropped message series of the nodes could not be gathered.", throwable);
                }
            }, MoreExecutors.directExecutor());
        } catch (final RuntimeException e) {
            // the next run tries again
            log.debug("The dropped message series of the nodes could not be gathered.", e);
        }
    }

    private static DroppedMessageSnapshot merge(final List<DroppedMessageSnapshot> snapshots) {
        final Map<String, ClientDroppedMessageMetrics> clients = new HashMap<>();
        final Map<String, GroupDroppedMessageMetrics> groups = new HashMap<>();
        for (final DroppedMessageSnapshot nodeSnapshot : snapshots) {
            // Map.merge stores a client's first metrics object as it is and calls sum for each
            // later node. For example, internal-error counts of 2 and 3 give 5, start times 100
            // and 80 give 80, and last-update times 200 and 250 give 250.
            nodeSnapshot.getClientMetrics().forEach((clientId, counts) -> clients.merge(clientId, counts, DroppedMessageServiceImpl::sum));
            nodeSnapshot.getGroupMetrics().forEach((group, counts) -> groups.merge(group, counts, DroppedMessageServiceImpl::sum));
        }
        return new DroppedMessageSnapshot(ImmutableMap.copyOf(clients), ImmutableMap.copyOf(groups));
    }

    /**
     * A new object is built, so neither node's metrics are changed. All six counts are added, the
     * earliest start time is kept and the latest update time is kept.
     */
    private static ClientDroppedMessageMetrics sum(final ClientDroppedMessageMetrics first, final ClientDroppedMessageMetrics second) {
        final ClientDroppedMessageMetrics sum = new ClientDroppedMessageMetrics();
        sum.setInternalErrorCount(first.getInternalErrorCount() + second.getInternalErrorCount());
        sum.setClientQueueFullCount(first.getClientQueueFullCount() + second.getClientQueueFullCount());
        sum.setExtensionPreventedCount(first.getExtensionPreventedCount() + second.getExtensionPreventedCount());
        sum.setQos0MemoryExceededCount(first.getQos0MemoryExceededCount() + second.getQos0MemoryExceededCount());
        sum.setQos0ChannelNotWritableCount(first.getQos0ChannelNotWritableCount() + second.getQos0ChannelNotWritableCount());
        sum.setMaxPacketSizeExceededCount(first.getMaxPacketSizeExceededCount() + second.getMaxPacketSizeExceededCount());
        sum.setStartTime(Math.min(first.getStartTime(), second.getStartTime()));
        sum.setLastUpdateTime(Math.max(first.getLastUpdateTime(), second.getLastUpdateTime()));
        return sum;
    }

    /**
     * Groups carry only three shared counts besides the two times, so only those three are added.
     */
    private static GroupDroppedMessageMetrics sum(final GroupDroppedMessageMetrics first, final GroupDroppedMessageMetrics second) {
        final GroupDroppedMessageMetrics sum = new GroupDroppedMessageMetrics();
        sum.setSharedInternalErrorCount(first.getSharedInternalErrorCount() + second.getSharedInternalErrorCount());
        sum.setSharedClientQueueFullCount(first.getSharedClientQueueFullCount() + second.getSharedClientQueueFullCount());
        sum.setSharedQos0MemoryExceededCount(first.getSharedQos0MemoryExceededCount() + second.getSharedQos0MemoryExceededCount());
        sum.setStartTime(Math.min(first.getStartTime(), second.getStartTime()));
        sum.setLastUpdateTime(Math.max(first.getLastUpdateTime(), second.getLastUpdateTime()));
        return sum;
    }
}
