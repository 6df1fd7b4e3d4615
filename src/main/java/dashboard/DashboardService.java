/*
 * Runs the periodic cluster dashboard refresh and serves its results. The service shares its
 * node-status map, merged alarm list, active alarm list and node-group map with a nested updater.
 * Each run asks every configured node for its status and its attention-log alarms over the cluster
 * transport, and it refreshes the license node groups. When every request succeeds, the collected
 * alarms are merged into the lasting list and the license-limit checks are applied. The list is
 * then sorted newest first and an event is posted on the event bus. The service also exposes the
 * local node status, the local attention log and a client count.
 */
package dashboard;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.NotNull;
import annotation.Nullable;

import cluster.ClusterConfig;
import qualifier.ClusterConfigQualifier;
import app.cluster.transport.ClusterCommunicationService;
import app.clientcount.ClientCounter;
import config.ConfigReader;
import app.dashboard.DashboardAttentionLogGetRequest;
import app.dashboard.DashboardMetricGetRequest;
import app.dashboard.callback.DashboardAttentionLogCallback;
import app.dashboard.callback.DashboardMetricCallback;
import app.event.CountingEventBus;
import app.event.SingletonEventOne;
import app.executor.BackgroundExecutorQualifier;
import app.license.LicenseCheckInfo;
import app.limit.LimitSource;
import app.logging.EventLogger;
import caltarel.AttentionLogStore;
import caltarel.AttentionLogStoreProvider;
import alarm.Alarm;
import dashboard.model.NodeStatus;
import dashboard.nodestatus.NodeStatusSource;
import dashboard.nodestatus.NodeStatusSourceProvider;
import license.LicenseBase;
import provider.LicenseProvider;

import javax.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class DashboardService extends DashboardDataHolder implements DashboardSnapshot {
    private static final Logger LOG = LoggerFactory.getLogger(DashboardService.class);

    @NotNull
    private final NodeStatusSource nodeStatusSource;
    @NotNull
    private final AttentionLogStore alarmSource;
    @NotNull
    private final LicenseProvider configSource;
    @NotNull
    private final NodeDataFetcher updater;
    /**
     * License check info keyed by node group. updateNodeGroups changes it in place and
     * getClientCount reads it, possibly from different threads, which is why it is a
     * ConcurrentHashMap.
     */
    @VisibleForTesting
    @NotNull
    final Map<String, LicenseCheckInfo> nodeGroups;


    @Inject
    public DashboardService(
            @BackgroundExecutorQualifier @NotNull ListeningScheduledExecutorService backgroundExecutor,
            @ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
            @NotNull ClusterCommunicationService communicationService,
            @NotNull ConfigReader configReader,
            @NotNull NodeStatusSourceProvider nodeStatusSourceProvider,
            @NotNull AttentionLogStoreProvider alarmSourceProvider,
            @NotNull CountingEventBus eventBus,
            @NotNull LicenseProvider configSource,
            @NotNull final LimitSource limitSource) {
        super(backgroundExecutor, configReader, eventBus);

        // The local status and attention log sources are taken from their providers once, at
        // construction.
        this.nodeStatusSource = nodeStatusSourceProvider.getSource();
        this.alarmSource = alarmSourceProvider.getStore();
        this.configSource = configSource;
        this.nodeGroups = new ConcurrentHashMap<>();
        // The updater gets the same map and list instances as the holder, so the getters read what
        // it writes.
        this.updater = new DashboardUpdater(nodeStatuses, alarms, activeAlarms, nodeGroups, clusterConfig, communicationService, limitSource, eventBus, configSource);
    }

    @Override
    public @NotNull LicenseBase getConfig() {
        return configSource.getCurrentLicense();
    }

    @Override
    public int getClientCount() {
        // Counts from the node groups as of the last successful group refresh rather than from a
        // live query.
        return ClientCounter.countClients(nodeGroups);
    }

    @Override
    public NodeStatus getNodeStatus() {
        return nodeStatusSource.getNodeStatus();
    }

    @Override
    public List<Alarm> getAlarms2() {
        return alarmSource.getEntries();
    }

    public NodeDataFetcher getUpdater() {
        return updater;
    }

    /**
     * Hands out the updater as the work to schedule; each call of its run starts one collection
     * cycle.
     */
    @Override
    public Runnable asRunnable() {
        return getUpdater();
    }

    /**
     * Does the collection work on the holder's shared structures and gets every collaborator
     * through its constructor, so it can be built and driven directly. nodeIds is its only field
     * that changes, and it is reloaded from the cluster config at the start of each collection.
     */
    @VisibleForTesting
    static class DashboardUpdater extends ConnectionLimitEvaluator implements NodeDataFetcher, DashboardCollectorTask {

        private final Map<String, NodeStatus> nodeStatuses;
        private final CopyOnWriteArrayList<Alarm> alarms;
        private final CopyOnWriteArrayList<Alarm> activeAlarms;
        @NotNull
        private final Map<String, LicenseCheckInfo> nodeGroups;
        private final ClusterConfig clusterConfig;
        private final ClusterCommunicationService communicationService;
        @NotNull
        private final LimitSource limitSource;
        private final CountingEventBus eventBus;
        @NotNull
        private final LicenseProvider configSource;
        private Set<String> nodeIds;


        DashboardUpdater(@NotNull final Map<String, NodeStatus> nodeStatuses,
                         @NotNull final CopyOnWriteArrayList<Alarm> alarms,
                         @NotNull final CopyOnWriteArrayList<Alarm> activeAlarms,
                         @NotNull final Map<String, LicenseCheckInfo> nodeGroups,
                         @NotNull final ClusterConfig clusterConfig,
                         @NotNull final ClusterCommunicationService communicationService,
                         @NotNull final LimitSource limitSource,
                         @NotNull final CountingEventBus eventBus,
                         @NotNull LicenseProvider configSource) {
            this.nodeStatuses = nodeStatuses;
            this.alarms = alarms;
            this.activeAlarms = activeAlarms;
            this.nodeGroups = nodeGroups;
            this.clusterConfig = clusterConfig;
            this.communicationService = communicationService;
            this.limitSource = limitSource;
            this.eventBus = eventBus;
            this.configSource = configSource;
            this.nodeIds = clusterConfig.getNodeIds();
        }

        @Override
        public void run() {
            // Merging, the update event and the log line happen only when every per-node future
            // and the node-group future succeed. A single failing node makes the whole run log at
            // debug level and skip the merge, which leaves the earlier merged alarms as they were.
            Futures.addCallback(collectDashboard(), new FutureCallback<List<Void>>() {
                @Override
                public void onSuccess(@Nullable List<Void> result) {
                    mergeAlarms();
                    eventBus.post(SingletonEventOne.getInstance());
                    EventLogger.log("dashboard-updated");
                }

                @Override
                public void onFailure(@NotNull Throwable t) {
                    LOG.debug("Collecting Dashboard information failed: ", t);
                }
            }, MoreExecutors.directExecutor());
        }

        @Override
        public @NotNull ListenableFuture<List<Void>> collectDashboard() {
            // Cleared first because mergeAlarms treats activeAlarms as the full set of alarms
            // currently reported; entries left from the last run would keep stale alarms alive.
            activeAlarms.clear();

            final List<ListenableFuture<Void>> futures = new ArrayList<>();
            // The node IDs are reloaded on every run, and statuses of nodes that are no longer
            // configured are dropped before the new requests go out.
            nodeIds = clusterConfig.getNodeIds();

            removeStaleNodes();
            for (final String id : nodeIds) {
                futures.add(updateNodeStatus(id));
                futures.add(updateNodeAlarms(id));
            }
            // Each node adds a status future and an alarm future, and one node-group future
            // follows. For 3 nodes that makes 7 futures, and allAsList fails if any one of them
            // fails.
            futures.add(updateNodeGroups());

            return Futures.allAsList(futures);
        }

        @Override
        public @NotNull ListenableFuture<NodeStatus> fetchNodeStatus(
                @NotNull final String nodeId) {
            // Any exception thrown while building the request, the null check included, comes back
            // as a failed future, so callers only deal with the future's failure path.
            try {
                Preconditions.checkNotNull(nodeId, "Node must not be null");
                return loadNodeStatus(nodeId);
            } catch (final Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
        }

        @Override
        public @NotNull ListenableFuture<List> fetchNodeAlarms(@NotNull final String nodeId) {
            // Same contract as fetchNodeStatus: errors surface only through the returned future.
            try {
                Preconditions.checkNotNull(nodeId, "Node must not be null");
                return loadNodeAlarms(nodeId);
            } catch (final Throwable t) {
                return Futures.immediateFailedFuture(t);
            }
        }

        private void removeStaleNodes() {
            // Stale keys are gathered first and removed afterwards, so the walk over the key set
            // does no removals.
            final ArrayList<String> staleNodes = new ArrayList<>();
            for (final String node : nodeStatuses.keySet()) {
                if (!nodeIds.contains(node)) {
                    staleNodes.add(node);
                }
            }
            for (final String node : staleNodes) {
                nodeStatuses.remove(node);
            }
        }

        private @NotNull ListenableFuture<Void> updateNodeGroups() {
            final SettableFuture<Void> future = SettableFuture.create();

            Futures.addCallback(limitSource.getNodeGroups(), new FutureCallback<Map<String, LicenseCheckInfo>>() {
                @Override
                public void onSuccess(final @Nullable Map<String, LicenseCheckInfo> nodeGroups) {
                    // A null result counts as success and leaves the previous node groups in
                    // place.
                    if (nodeGroups == null) {
                        future.set(null);
                        return;
                    }

                    // The map is replaced in place with putAll and then retainAll instead of being
                    // cleared first, so readers see old or new entries rather than a map emptied
                    // halfway. For example, old keys {a, b} and new keys {b, c} end as {b, c},
                    // with the new value for b.
                    DashboardUpdater.this.nodeGroups.putAll(nodeGroups);
                    DashboardUpdater.this.nodeGroups.keySet().retainAll(nodeGroups.keySet());

                    future.set(null);
                }

                @Override
                public void onFailure(final @NotNull Throwable throwable) {
                    future.setException(throwable);
                }
            }, MoreExecutors.directExecutor());

            return future;
        }

        private @NotNull ListenableFuture<Void> updateNodeStatus(@NotNull final String nodeId) {
            final SettableFuture<Void> future = SettableFuture.create();

            Futures.addCallback(fetchNodeStatus(nodeId), new FutureCallback<NodeStatus>() {
                @Override
                public void onSuccess(final @Nullable NodeStatus result) {
                    // A null status keeps this node's previous entry, which stays until the node
                    // leaves the configuration.
                    if(result == null) {
                        future.set(null);
                        return;
                    }

                    nodeStatuses.put(nodeId, result);

                    future.set(null);
                }

                @Override
                public void onFailure(final @NotNull Throwable throwable) {
                    future.setException(throwable);
                }
            }, MoreExecutors.directExecutor());

            return future;
        }

        private @NotNull ListenableFuture<Void> updateNodeAlarms(@NotNull final String nodeId) {
            final SettableFuture<Void> future = SettableFuture.create();

            Futures.addCallback(fetchNodeAlarms(nodeId), new FutureCallback<List>() {
                @Override
                public void onSuccess(final @Nullable List alarms) {
                    // A null list simply contributes no alarms from this node in this run.
                    if (alarms == null) {
                        future.set(null);
                        return;
                    }

                    // The cast assumes every element is an Alarm. Each one is copied into a new
                    // Alarm before it is added, so timestamp changes made during merging do not
                    // reach the objects the transport returned.
                    for (final Alarm alarm : (List<Alarm>) alarms) {
                        activeAlarms.add(new Alarm(alarm.getTimestamp(), alarm.getMessage(), alarm.getLevel(), alarm.getCategory()));
                    }

                    future.set(null);
                }

                @Override
                public void onFailure(final @NotNull Throwable throwable) {
                    future.setException(throwable);
                }
            }, MoreExecutors.directExecutor());

            return future;
        }

        private @NotNull ListenableFuture<NodeStatus> loadNodeStatus(@NotNull final String nodeId) {
            final DashboardMetricGetRequest message = DashboardMetricGetRequest.INSTANCE;

            // Sends the shared metric request to the node's queue, and DashboardMetricCallback
            // turns the reply into a NodeStatus.
            return communicationService.openQueue(message, nodeId, NodeStatus.class).transform(new DashboardMetricCallback());
        }

        private @NotNull ListenableFuture<List> loadNodeAlarms(@NotNull final String nodeId) {
            final DashboardAttentionLogGetRequest message = DashboardAttentionLogGetRequest.INSTANCE;

            return communicationService.openQueue(message, nodeId, List.class).transform(new DashboardAttentionLogCallback());
        }

        /**
         * Reconciles the lasting list with this run. Alarms no longer reported are removed, alarms
         * still reported keep the later of the two timestamps, and newly reported ones are
         * appended, with all matching done through Alarm.equals. For example, A(100) and B(50)
         * merged with a report of A(120) and C(130) give A(120) and C(130) before sorting. Limit
         * alarms are never in activeAlarms unless a node reports an equal one, so each merge first
         * drops them and evaluate adds them again with the current time.
         */
        private void mergeAlarms() {
            final List<Alarm> alarmsToRemove = new ArrayList<>();
            for (final Alarm size : this.alarms) {
                if (!this.activeAlarms.contains(size)) {
                    alarmsToRemove.add(size);
                } else {
                    for (final Alarm active : this.activeAlarms) {
                        if (active.equals(size)) {
                            // Keep the newest timestamp
                            size.setTimestamp(Math.max(active.getTimestamp(), size.getTimestamp()));
                        }
                    }
                }
            }
            this.alarms.removeAll(alarmsToRemove);

            for (final Alarm size : this.activeAlarms) {
                if (!this.alarms.contains(size)) {
                    this.alarms.add(size);
                }
            }
            // Runs after the merge so that the limit alarms it adds are not removed by this run's
            // reconciliation.
            evaluate(this.nodeStatuses, this.alarms, configSource.getCurrentLicense());

            // Sorted last, newest first, so that limit alarms are placed too.
            this.alarms.sort(Comparator.comparingLong(Alarm::getTimestamp).reversed());
        }
    }
}
