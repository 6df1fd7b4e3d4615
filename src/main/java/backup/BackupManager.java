/*
 * Runs data exports for a cluster and for the local node, then gathers every node's backup file
 * onto the node that started the export. A cluster export starts in startExport, which checks
 * guards, disk space and the cluster's minimum version, then sends a trigger to every node.
 * ClusterExportCallback collects the ExportResult of each node, then pulls each remote node's file
 * in chunks through sendBackupFile. The node answering a trigger runs startLocalExport, which
 * starts three exporters in parallel and zips their output, and it serves chunks through
 * readBackupFile. The atomic flags and counters are shared by all these paths, and exactly one
 * final status broadcast per export is enforced through finishing.
 */
package backup;

import static backup.Level.ABORTED_BY_DISK_SPACE;
import static backup.Level.ABORTED_BY_MIN_VERSION;
import static backup.Level.ALREADY_RUNNING;
import static backup.Level.EXCEPTIONALLY;
import static backup.Level.FINISHED;

import annotation.NotNull;
import annotation.Nullable;

import app.controlcenter.UiUtils;
import app.cluster.transport.ClusterCommunicationService;
import app.cluster.transport.MessageHandler;
import app.event.CountingEventBus;
import app.export.callback.DataExportChunkCallback;
import app.futures.FutureUtils;
import app.retry.FutureRequest;
import app.retry.RetryRequestFactory;
import app.state.CountValue;
import state.ExportStarted;
import app.state.IdleTask;

import backup.export.ClientSessionExporter;
import backup.export.RetainedMessagesExporter;
import backup.export.SharedSubscriptionsExporter;

import stats.ConnectionStats;
import config.ConfigReader;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import dataexport.ExportResult;
import dataexport.FileChunkCallback;
import dataexport.FileContent;
import dataexport.NodeBackupList;

import errors.ErrorReporter;
import exceptions.DiskSpaceException;
import exceptions.FileReadException;

import fileio.BackupFileReader;

import executor.ExportExecutor;

import config.ClusterConfiguration;

import exception.UnexpectedResponseException;

import cluster.ClusterConfig;

import persistence.retained.ClusterService;

import qualifier.ClusterConfigQualifier;

import transfer.DataExportCancelRequest;
import transfer.DataExportCancelRequestV2;
import transfer.DataExportDeleteRequest;
import transfer.DataExportFinishedRequest;
import transfer.DataExportTriggerRequest;
import transfer.FileChunkRequest;

import ui.admin.backup.BackupFile;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class BackupManager implements DataBackupService, BackupService {

    private static final Logger LOG = LoggerFactory.getLogger(BackupManager.class);

    /**
     * The version string passed to checkMinimumVersion before a cluster export; a true answer from
     * that check aborts the export with ABORTED_BY_MIN_VERSION.
     */
    private static final String EXPORT_VERSION = "4.2.0";

    @NotNull
    private final RetainedMessagesExporter retainedMessageExporter;
    @NotNull
    private final ClientSessionExporter clientSessionExporter;
    @NotNull
    private final SharedSubscriptionsExporter sharedSubscriptionExporter;
    @NotNull
    private final ListeningExecutorService executor;
    @NotNull
    private final ClusterCommunicationService clusterRequestSender;
    /**
     * Only its node ids are used: their count seeds nodeCount, and the same set, minus this node,
     * decides whose backup files are collected.
     */
    @NotNull
    private final ClusterConfig exportStateListener;
    /**
     * Start time in milliseconds of the most recent cluster export, set in startClusterExport; it
     * stays 0 until the first export passes the version check.
     */
    @VisibleForTesting
    final AtomicLong lastExportTimestamp;
    /**
     * Set while startLocalExport's work is in flight; every early return, synchronous failure and
     * the result listener clear it again.
     */
    @VisibleForTesting
    @NotNull
    final AtomicBoolean localExportRunning;
    /**
     * Supplies the export and backup directories; free space of the export directory is compared
     * with diskSpaceThreshold before exporting and before collecting.
     */
    @NotNull
    private final ConnectionStats diskSpaceChecker;
    @NotNull
    private final LocalBackupCleaner localBackupCleaner;
    /**
     * Guards the cluster export: only the caller whose compareAndSet succeeds proceeds, and it is
     * cleared by the disk-space abort or by the result listener in startExport.
     */
    @VisibleForTesting
    @NotNull
    final AtomicBoolean exporting;
    @NotNull
    private final ClusterService hiveVersionChecker;
    @NotNull
    private final String nodeName;
    /**
     * Chunk size, used both when reading one chunk of a file and when computing how many chunks to
     * request from a node.
     */
    private final int maxFileSize;
    /**
     * Compared with File.getFreeSpace, so it is a byte count of free space that must remain.
     */
    private final long diskSpaceThreshold;
    @NotNull
    private final CountingEventBus eventBus;

    /**
     * Size of the node id set when the current cluster export started.
     */
    private final AtomicInteger nodeCount;
    /**
     * Starts equal to nodeCount and is decremented once per node response by NodeResponseFactory.
     */
    private final AtomicInteger pendingNodeCount;
    /**
     * True once a final status has been broadcast for the current export; reset by startExport's
     * result listener so the next export can broadcast again.
     */
    private final AtomicBoolean finishing;

    @Inject
    public BackupManager(
            @NotNull final RetainedMessagesExporter retainedMessageExporter,
            @NotNull final ClientSessionExporter clientSessionExporter,
            @NotNull final SharedSubscriptionsExporter sharedSubscriptionExporter,
            @ExportExecutor @NotNull final ListeningExecutorService executor,
            @NotNull final ClusterCommunicationService clusterRequestSender,
            @NotNull final CountingEventBus eventBus,
            @NotNull final ClusterService hiveVersionChecker,
            @NotNull final ClusterConfiguration clusterConfiguration,
            @ClusterConfigQualifier @NotNull final ClusterConfig exportStateListener,
            @NotNull final ConnectionStats diskSpaceChecker,
            @NotNull final ConfigReader configReader,
            @NotNull final LocalBackupCleaner localBackupCleaner) {

        lastExportTimestamp = new AtomicLong();
        localExportRunning = new AtomicBoolean(false);
        exporting = new AtomicBoolean(false);
        nodeCount = new AtomicInteger();
        pendingNodeCount = new AtomicInteger();
        finishing = new AtomicBoolean();

        this.retainedMessageExporter = retainedMessageExporter;
        this.clientSessionExporter = clientSessionExporter;
        this.sharedSubscriptionExporter = sharedSubscriptionExporter;
        this.executor = executor;
        this.clusterRequestSender = clusterRequestSender;
        this.eventBus = eventBus;
        this.hiveVersionChecker = hiveVersionChecker;
        // The node id becomes the node name stamped on every ExportResult this class creates and
        // on locally listed backups.
        this.nodeName = clusterConfiguration.getNodeId();
        this.exportStateListener = exportStateListener;
        this.diskSpaceChecker = diskSpaceChecker;
        this.localBackupCleaner = localBackupCleaner;

        // Both limits are read once at construction; later config changes are not picked up by
        // this instance.
        maxFileSize = configReader.getInt("data-backup.collect-chunk.max-file-size");
        diskSpaceThreshold = configReader.getLong("data-backup.disk-space.threshold");
    }


    @Override
    @NotNull
    public ListenableFuture<ExportResult> startExport() {

        //a local export is running, no need to export cluster wide
        if (localExportRunning.get()) {
            // A local export only reports ALREADY_RUNNING here and leaves exporting untouched, so
            // no cleanup is needed.
            return Futures.immediateFuture(new ExportResult(ALREADY_RUNNING, 0, nodeName));
        }

        // The atomic compare-and-set lets exactly one concurrent caller start the export; every
        // other caller gets ALREADY_RUNNING.
        if (!exporting.compareAndSet(false, true)) {
            return Futures.immediateFuture(new ExportResult(ALREADY_RUNNING, 0, nodeName));
        }

        // abort, if not enough disk space
        if (diskSpaceChecker.getExportDirectory().getFreeSpace() < diskSpaceThreshold) {
            // The release listener is not attached yet on this path, so exporting must be reset
            // and the idle event posted here, or later exports would report ALREADY_RUNNING
            // forever.
            exporting.set(false);
            eventBus.post(IdleTask.getInstance());
            return Futures.immediateFuture(new ExportResult(ABORTED_BY_DISK_SPACE, 0, nodeName));
        }

        // The single future that every path below completes; the first set or setException wins
        // and triggers the cleanup listener.
        final SettableFuture<ExportResult> result = SettableFuture.create();
        // Runs on every outcome, including success, failure and cancellation, and is the one place
        // that releases exporting. The export's own status (EXCEPTIONALLY on a failure) is broadcast
        // only if no node failure was broadcast earlier in this export. finishing is reset last so
        // the next export can broadcast again.
        result.addListener(() -> {
            exporting.set(false);
            eventBus.post(IdleTask.getInstance());
            broadcastExportState(statusOf(result));
            finishing.set(false);
        }, MoreExecutors.directExecutor());

        try {
            // The check answers whether some node misses the minimum version; its callback runs on
            // the thread that completes the check.
            Futures.addCallback(hiveVersionChecker.checkMinimumVersion(EXPORT_VERSION), new FutureCallback<>() {

                @Override
                public void onSuccess(@Nullable final Boolean versionMismatch) {
                    // null means the check could not be evaluated, true means a mismatch, and only
                    // false goes on to trigger the nodes.
                    if (versionMismatch == null) {
                        LOG.debug("Data export aborted because checking hivemq versions failed");
                        result.set(new ExportResult(EXCEPTIONALLY, 0, nodeName));
                    } else if (versionMismatch) {
                        LOG.debug("Data export aborted because some cluster nodes do not have minimum required HiveMQ version: '{}'", EXPORT_VERSION);
                        result.set(new ExportResult(ABORTED_BY_MIN_VERSION, 0, nodeName));
                    } else {
                        LOG.info("Data export started.");
                        // Leaves result open; ClusterExportCallback completes it once all node
                        // responses arrive.
                        startClusterExport(result);
                    }
                }

                @Override
                public void onFailure(@NotNull final Throwable t) {
                    ErrorReporter.report(t);
                    result.setException(t);
                }
            }, MoreExecutors.directExecutor());
        } catch (@NotNull final Exception e) {
            // A synchronous throw from the version check still fails result, so the listener above
            // still releases exporting.
            result.setException(e);
        }
        return result;
    }

    private void startClusterExport(@NotNull final SettableFuture<ExportResult> future) {
        // This start time identifies the whole export: it goes into the trigger request and
        // ExportStarted event, names the backup directory on every node and is passed to
        // deleteLocalBackup.
        final long source = System.currentTimeMillis();

        // set status variables
        lastExportTimestamp.set(source);
        // Counts whatever getNodeIds returns at this moment; nodes joining later are not counted.
        nodeCount.set(exportStateListener.getNodeIds().size());
        pendingNodeCount.set(nodeCount.get());

        // broadcast the start also to local subscribers
        eventBus.post(new ExportStarted(source, nodeCount.get()));

        final DataExportTriggerRequest request = new DataExportTriggerRequest(source);
        // The factory shares pendingNodeCount, so progress is visible through getPendingNodeCount
        // while responses arrive.
        final NodeResponseFactory responseFactory = new NodeResponseFactory(this, eventBus, pendingNodeCount);
        // Yields a list with one ExportResult per node that answered; an unexpected status is
        // broadcast by the factory before this list completes.
        final ListenableFuture<List<ExportResult>> nodeResults = clusterRequestSender.sendAndCollect(request, ExportResult.class, responseFactory, false);

        Futures.addCallback(nodeResults,
                new ClusterExportCallback(localBackupCleaner, this, diskSpaceChecker, exportStateListener, eventBus, nodeName,
                        future, diskSpaceThreshold, maxFileSize, source),
                MoreExecutors.directExecutor());
    }

    /**
     * Only called from the listener, so the future is always done; a failed future throws
     * ExecutionException and a cancelled one CancellationException, and both map to EXCEPTIONALLY.
     */
    private static Level statusOf(@NotNull final ListenableFuture<ExportResult> result) {
        try {
            return Futures.getDone(result).getStatus();
        } catch (final ExecutionException | CancellationException e) {
            return EXCEPTIONALLY;
        }
    }

    /**
     * First caller wins. Example: a node answers ABORTED_BY_DISK_SPACE, so NodeResponseFactory
     * broadcasts it and sets finishing; when result later completes, the listener's broadcast is
     * dropped and nodes see only the first status.
     */
    private void broadcastExportState(@NotNull final Level status) {

        // broadcast only once
        if (!finishing.compareAndSet(false, true)) {
            return;
        }

        // send the export status to all nodes in the cluster
        final DataExportFinishedRequest request = new DataExportFinishedRequest(status);
        final RetryRequestFactory<Void, DataExportFinishedRequest> factory = new RetryRequestFactory<>(Void.class);
        // The request goes to all nodes with a retrying factory; delivery outcome is not awaited
        // or checked.
        final ListenableFuture<Void> responses = clusterRequestSender.send(request, Void.class, factory, false);

        // just ignore any result
        FutureUtils.ignoreResult(responses);
    }

    /**
     * Receives the collected node results of one cluster export and completes the export's future
     * with either a failure status or FINISHED plus the total size.
     */
    private static class ClusterExportCallback implements FutureCallback<List<ExportResult>> {

        @NotNull
        private final LocalBackupCleaner localBackupCleaner;
        @NotNull
        private final BackupManager backupManager;
        @NotNull
        private final ConnectionStats diskSpaceChecker;
        @NotNull
        private final ClusterConfig exportStateListener;
        @NotNull
        private final CountingEventBus eventBus;
        @NotNull
        private final String nodeName;
        @NotNull
        private final SettableFuture<ExportResult> future;
        private final long diskSpaceThreshold;
        private final int maxFileSize;
        private final long startTime;

        private ClusterExportCallback(@NotNull final LocalBackupCleaner localBackupCleaner,
                                      @NotNull final BackupManager backupManager,
                                      @NotNull final ConnectionStats diskSpaceChecker,
                                      @NotNull final ClusterConfig exportStateListener,
                                      @NotNull final CountingEventBus eventBus,
                                      @NotNull final String nodeName,
                                      @NotNull final SettableFuture<ExportResult> future,
                                      final long diskSpaceThreshold,
                                      final int maxFileSize,
                                      final long startTime) {

            this.localBackupCleaner = localBackupCleaner;
            this.backupManager = backupManager;
            this.diskSpaceChecker = diskSpaceChecker;
            this.exportStateListener = exportStateListener;
            this.eventBus = eventBus;
            this.nodeName = nodeName;
            this.future = future;
            this.diskSpaceThreshold = diskSpaceThreshold;
            this.maxFileSize = maxFileSize;
            this.startTime = startTime;
        }

        @Override
        public void onSuccess(@Nullable final List<ExportResult> nodeResults) {

            // An empty list means no node, not even this one, reported a result, so the export
            // fails with EXCEPTIONALLY.
            if (nodeResults == null || nodeResults.isEmpty()) {
                LOG.debug("Data export aborted because triggering export failed");
                future.set(new ExportResult(EXCEPTIONALLY, 0, nodeName));
                return;
            }

            final ImmutableMap.Builder<String, ExportResult> resultMapBuilder = ImmutableMap.builder();
            boolean finished = true;
            final Set<Level> states = new HashSet<>();

            // Only FINISHED results are keyed by node name for the transfer; distinct failure
            // statuses are gathered in a set.
            for (final ExportResult result : nodeResults) {
                if (result.getStatus() != FINISHED) {
                    LOG.debug("Data export from node '{}' failed with status: {}.", result.getNodeName(), result.getStatus());
                    finished = false;
                    states.add(result.getStatus());
                } else {
                    resultMapBuilder.put(result.getNodeName(), result);
                }
            }


            if (!finished) {
                // One distinct failure status is reported as is, several become EXCEPTIONALLY.
                // Example: two nodes with ABORTED_BY_DISK_SPACE give ABORTED_BY_DISK_SPACE;
                // ABORTED_BY_DISK_SPACE plus ABORTED_BY_MIN_VERSION give EXCEPTIONALLY.
                if (states.size() == 1) {
                    future.set(new ExportResult(states.iterator().next(), 0, nodeName));
                } else {
                    future.set(new ExportResult(EXCEPTIONALLY, 0, nodeName));
                }
            } else {

                // Sums every node's size, including this node's own file, which is not transferred
                // but still counts toward the disk check and the reported size.
                final long totalSize = nodeResults.stream()
                        .mapToLong(ExportResult::getSize)
                        .sum();

                final ListenableFuture<Void> result = sendNodeBackups(resultMapBuilder.build(), startTime, totalSize);

                Futures.addCallback(result, new FutureCallback<>() {

                    @Override
                    public void onSuccess(@Nullable final Void nothing) {
                        try {
                            final long merge = System.currentTimeMillis();
                            // Runs only after every remote file has arrived; an exception here
                            // fails the export instead of reporting FINISHED.
                            localBackupCleaner.deleteLocalBackup(startTime);
                            LOG.debug("Merging zip files from all nodes successful after {}ms.", System.currentTimeMillis() - merge);
                            LOG.info("Data export finished successful after {}ms.", System.currentTimeMillis() - startTime);
                            future.set(new ExportResult(FINISHED, totalSize, nodeName));
                        } catch (@NotNull final Exception ex) {
                            future.setException(ex);
                        }
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable t) {
                        ErrorReporter.report(t);
                        future.setException(t);
                    }
                }, MoreExecutors.directExecutor());
            }

        }

        @Override
        public void onFailure(@NotNull final Throwable t) {
            ErrorReporter.report(t);
            future.setException(t);
        }

        /**
         * Fails immediately if free space minus totalSize drops below the threshold. Example: 10
         * GB free, 3 GB total, threshold 8 GB gives 7 < 8 and a DiskSpaceException. Otherwise one
         * transfer per remote node runs in parallel, and the returned future joins them all.
         */
        @NotNull
        private ListenableFuture<Void> sendNodeBackups(@NotNull final ImmutableMap<String, ExportResult> result,
                                                       final long startTime, final long totalSize) {

            // abort and set failure, if not enough disk space
            if (diskSpaceChecker.getExportDirectory().getFreeSpace() - totalSize < diskSpaceThreshold) {
                return Futures.immediateFailedFuture(DiskSpaceException.INSTANCE);
            }

            // get nodes of this cluster
            final Set<String> nodes = new HashSet<>(exportStateListener.getNodeIds());

            // remove this node, not necessary
            nodes.remove(nodeName);

            // collect from all nodes in parallel
            final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
            for (final String node : nodes) {

                final ExportResult nodeResult = result.get(node);

                // a node of the view that sent no result fails the transfer; results of size 0 are ignored
                if (nodeResult == null) {
                    // A node in the view without a FINISHED result fails the collection with
                    // UnexpectedResponseException.
                    return Futures.immediateFailedFuture(new UnexpectedResponseException("No export result from node " + node));
                } else if (nodeResult.getSize() == 0) {
                    continue;
                }

                final ListenableFuture<Void> nodeFuture = transferNodeFile(nodeResult, node, startTime);
                futures.add(nodeFuture);
            }

            return FutureUtils.allOf(futures.build());
        }

        /**
         * Requests chunk 0 here and hands the rest to FileChunkCallback, which completes
         * transferFuture. Chunk count is size / maxFileSize + 1: with maxFileSize 10, size 25
         * gives 3 chunks, and size 20 also gives 3 because an exact multiple still adds one.
         */
        @NotNull
        private ListenableFuture<Void> transferNodeFile(@NotNull final ExportResult nodeResult, @NotNull final String node, final long startTime) {

            // calculate required parts
            final int requiredChunks = (int) (nodeResult.getSize() / maxFileSize) + 1;

            // index of the next chunk to request
            final AtomicInteger chunkIndex = new AtomicInteger();

            // request the first chunk of the node's backup file
            final File directory = diskSpaceChecker.getExportDirectory();
            // Same pattern that startLocalExport uses to name its directory, so both sides address
            // the same timestamped directory.
            final String formattedStartTimestamp =
                    UiUtils.toLocalDateTime(startTime).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // Only the export directory's name is sent, giving a relative path; readBackupFile
            // resolves such paths against its backup directory.
            final String remoteDirectory = directory.getName() + File.separator + formattedStartTimestamp;
            ListenableFuture<FileContent> fileFuture = backupManager.sendBackupFile(remoteDirectory, chunkIndex.getAndIncrement(), node);

            // collect chunks into files
            final SettableFuture<Void> transferFuture = SettableFuture.create();
            // The collected file is named with the node. prefix, which listLocalBackups skips and
            // deleteStaleFiles removes.
            final String filePath = directory.getAbsolutePath() + File.separator + formattedStartTimestamp + File.separator + "node." + node + ".backup";
            Futures.addCallback(fileFuture, new FileChunkCallback(backupManager, transferFuture, null, remoteDirectory, eventBus, requiredChunks,
                    chunkIndex, node, filePath, startTime, directory), MoreExecutors.directExecutor());

            return transferFuture;
        }
    }

    /**
     * Builds one FutureRequest per node for the trigger request, updating progress counters and
     * broadcasting early failures as responses come in.
     */
    private static class NodeResponseFactory implements MessageHandler<ExportResult, DataExportTriggerRequest> {

        @NotNull
        private final BackupManager backupManager;
        @NotNull
        private final CountingEventBus eventBus;
        @NotNull
        private final AtomicInteger pendingCount;

        private NodeResponseFactory(@NotNull final BackupManager backupManager,
                                    @NotNull final CountingEventBus eventBus,
                                    @NotNull final AtomicInteger pendingCount) {
            this.backupManager = backupManager;
            this.eventBus = eventBus;
            this.pendingCount = pendingCount;
        }

        @Override
        @NotNull
        public FutureRequest<ExportResult, DataExportTriggerRequest> get() {
            return new FutureRequest<>() {

                @Override
                public void onResponse(@Nullable final ExportResult response) {

                    /* In case the response is not one of the expected values
                     * (finished or already_running), its status is broadcast
                     * to all nodes. */

                    if (response != null &&
                            response.getStatus() != Level.FINISHED &&
                            response.getStatus() != Level.ALREADY_RUNNING) {
                        // Any status other than FINISHED or ALREADY_RUNNING is broadcast as soon
                        // as it arrives, so nodes learn of the failure before all responses are
                        // in; a null response is not broadcast.
                        backupManager.broadcastExportState(response.getStatus());
                    }

                    // update node status and post it to listeners
                    eventBus.post(new CountValue(pendingCount.decrementAndGet()));

                    future.set(response);
                }

                @Override
                public void onNotResponsible() {
                    // Fails only this node's future, which then reaches sendAndCollect's combined
                    // result.
                    future.setException(new UnexpectedResponseException("Response was 'NOT RESPONSIBLE'."));
                }

                @Override
                public void onRetryTick() {
                    // Retries only while the receiver is still in the sender's view; a node that
                    // left is recorded as ABORTED_BY_REPLICATION under its own name, without a
                    // CountValue post.
                    if (sender.containsNode(receiverName)) {
                        retryWith(ExportResult.class);
                    } else {
                        future.set(new ExportResult(Level.ABORTED_BY_REPLICATION, 0, receiverName));
                    }
                }

                @Override
                public void onRetry() {
                    retryAfterDelay(ExportResult.class);
                }
            };
        }
    }

    /**
     * Asks the remote node for chunk chunkIndex of directory/node.<remoteNode>.backup and converts
     * the reply through DataExportChunkCallback.
     */
    @Override
    @NotNull
    public ListenableFuture<FileContent> sendBackupFile(@NotNull final String directory, final int chunkIndex,
                                                        @NotNull final String remoteNode) {

        final FileChunkRequest request = new FileChunkRequest(directory + File.separator + "node." + remoteNode +
                ".backup", chunkIndex);
        return clusterRequestSender.openQueue(request, remoteNode, FileContent.class)
                .transform(new DataExportChunkCallback(), MoreExecutors.directExecutor());
    }

    /**
     * Three outcomes: null for a path outside the backup directory or a read failure, an empty
     * FileContent when the file does not exist, or the chunk's bytes.
     */
    @Override
    @Nullable
    public FileContent readBackupFile(@NotNull final String directory, final int chunkIndex) {

        final File backupDirectory = diskSpaceChecker.getBackupDirectory();
        final File sourceFile = new File(backupDirectory, directory);

        // Stops paths such as ../other from resolving outside the backup directory.
        if (!isWithinDirectory(backupDirectory, sourceFile)) {
            LOG.debug("Can not read file outside of backup directory: {} ", directory);
            return null;
        }

        if (!sourceFile.exists()) {
            // A missing file yields zero bytes rather than null, so callers can tell it apart from
            // an error.
            return new FileContent(new byte[0]);
        }

        final String path = sourceFile.getAbsolutePath();

        try {
            //read chunk from file
            return new FileContent(BackupFileReader.read(path, chunkIndex, maxFileSize));

        } catch (final FileReadException e) {
            LOG.debug("Can not read file: {} ", path, e);
        }

        return null;
    }

    /**
     * Canonical paths resolve .. segments and symlinks before comparing; Path.startsWith compares
     * whole name elements, so /backups2 is not inside /backups. Any IOException counts as outside.
     */
    private static boolean isWithinDirectory(@NotNull final File baseDirectory, @NotNull final File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(baseDirectory.getCanonicalFile().toPath());
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Sends the cancel request to all nodes with a retrying factory and returns the combined
     * future unchanged.
     */
    @Override
    @NotNull
    public ListenableFuture<Void> clearExportData() {
        final DataExportCancelRequest request = DataExportCancelRequest.INSTANCE;
        final RetryRequestFactory<Void, DataExportCancelRequest> factory = new RetryRequestFactory<>(Void.class);
        return clusterRequestSender.send(request, Void.class, factory, false);
    }

    /**
     * Sends a delete request for the timestamp to one node; a retry tick or retry completes with
     * false instead of resending, and a NOT RESPONSIBLE reply throws.
     */
    @NotNull
    @Override
    public ListenableFuture<Boolean> deleteBackupOnNode(final long timestamp, @NotNull final String remoteNode) {
        final DataExportDeleteRequest request = new DataExportDeleteRequest(timestamp);
        return clusterRequestSender.openQueue(request, remoteNode, Boolean.class)
                .transform(new FutureRequest<>() {
                    @Override
                    public void onNotResponsible() {
                        throw new UnexpectedResponseException("'Not Responsible' is an unexpected response for " + request.getName());
                    }

                    @Override
                    public void onRetryTick() {
                        future.set(false);
                    }

                    @Override
                    public void onRetry() {
                        future.set(false);
                    }
                });
    }

    /**
     * Sends DataExportCancelRequestV2 to all nodes, collects one NodeBackupList per node and
     * flattens them into one list in the order the node lists arrive.
     */
    @NotNull
    @Override
    public ListenableFuture<List<BackupFile>> listClusterBackups() {
        //request other nodes for their files => node name + file list
        final DataExportCancelRequestV2 request = DataExportCancelRequestV2.INSTANCE;
        final RetryRequestFactory<NodeBackupList, DataExportCancelRequestV2> factory = new RetryRequestFactory<>(NodeBackupList.class);
        final ListenableFuture<List<NodeBackupList>> future = clusterRequestSender.sendAndCollect(request, NodeBackupList.class, factory, false);

        final SettableFuture<List<BackupFile>> result = SettableFuture.create();
        Futures.addCallback(future, new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final List<NodeBackupList> results) {

                // A null collection is turned into a failed future rather than an empty list.
                if (results == null) {
                    result.setException(new NullPointerException("Data export list is null"));
                    return;
                }

                final List<BackupFile> files = new ArrayList<>();
                for (final NodeBackupList nodeResult : results) {
                    files.addAll(nodeResult.getBackups());
                }
                result.set(files);
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                ErrorReporter.report(t);
                LOG.debug("Exception thrown at list all files request: ", t);
                result.setException(t);
            }
        }, MoreExecutors.directExecutor());
        return result;
    }

    @Override
    @NotNull
    public ListenableFuture<ExportResult> startLocalExport(final long startTime) {

        // The atomic compare-and-set allows one local export at a time; the flag is cleared on
        // every exit path below.
        if (!localExportRunning.compareAndSet(false, true)) {
            return Futures.immediateFuture(new ExportResult(ALREADY_RUNNING, 0, nodeName));
        }

        // post the export start, if no cluster-wide export is running
        if (!exporting.get()) {
            eventBus.post(new ExportStarted(startTime, 0));
        }

        try {
            // abort, if not enough disk space
            if (diskSpaceChecker.getExportDirectory().getFreeSpace() < diskSpaceThreshold) {
                localExportRunning.set(false);
                LOG.debug("Export of local data aborted with state: {}.", ABORTED_BY_DISK_SPACE);
                return Futures.immediateFuture(new ExportResult(ABORTED_BY_DISK_SPACE, 0, nodeName));
            }

            // One directory per start time; the result of mkdir is not checked, and an existing
            // directory is reused.
            final File exportDirectory = new File(diskSpaceChecker.getExportDirectory(),
                    UiUtils.toLocalDateTime(startTime).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            if (!exportDirectory.exists()) {
                exportDirectory.mkdir();
            }

            // All three exporters write into the same directory concurrently.
            final ListenableFuture<Level> retainedMessageStateFuture = retainedMessageExporter.startExport(startTime, ExportType.RETAINED_MESSAGE, exportDirectory);
            final ListenableFuture<Level> clientSessionStateFuture = clientSessionExporter.startExport(startTime, ExportType.CLIENT_SESSION, exportDirectory);
            final ListenableFuture<Level> sharedSubscriptionStateFuture = sharedSubscriptionExporter.startExport(startTime, ExportType.SHARED_SUBSCRIPTION, exportDirectory);

            // whenAllComplete waits for all three even if one fails; getDone then throws for a
            // failed exporter, which fails result instead of combining.
            final ListenableFuture<ExportResult> result =
                    Futures.whenAllComplete(retainedMessageStateFuture, clientSessionStateFuture, sharedSubscriptionStateFuture).call(
                            () -> combineLocalResults(
                                    startTime,
                                    Futures.getDone(retainedMessageStateFuture),
                                    Futures.getDone(clientSessionStateFuture),
                                    Futures.getDone(sharedSubscriptionStateFuture)),
                            executor);

            // Clears the flag on any outcome, success, failure or cancellation.
            result.addListener(() -> localExportRunning.set(false), executor);
            return result;

        } catch (@NotNull final Exception e) {
            localExportRunning.set(false);
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * All three equal: FINISHED zips and reports its size, any other common status is reported.
     * Exactly two FINISHED: the third's status. One FINISHED and the other two equal: that status.
     * Otherwise EXCEPTIONALLY, e.g. FINISHED, EXCEPTIONALLY, ABORTED_BY_DISK_SPACE.
     */
    @NotNull
    private ExportResult combineLocalResults(final long startTime,
                                             @NotNull final Level retainedMessageState,
                                             @NotNull final Level clientSessionState,
                                             @NotNull final Level sharedSubscriptionState) throws IOException {
        if (retainedMessageState == clientSessionState && retainedMessageState == sharedSubscriptionState) {
            if (retainedMessageState == FINISHED) {
                final long time = System.currentTimeMillis();
                // The zip's size becomes the node's reported size; an IOException propagates and
                // fails the local export future.
                final long size = localBackupCleaner.zip(startTime);
                LOG.debug("Zipping of local export data successful after {}ms.", System.currentTimeMillis() - time);
                return new ExportResult(retainedMessageState, size, nodeName);
            }

            LOG.debug("Local retained message export failed with status: {}.", retainedMessageState);
            LOG.debug("Local client session export failed with status: {}.", clientSessionState);
            LOG.debug("Local shared subscription export failed with status: {}.", sharedSubscriptionState);
            return new ExportResult(retainedMessageState, 0, nodeName);

        } else if (retainedMessageState == FINISHED && sharedSubscriptionState == FINISHED) {
            LOG.debug("Local client session export failed with status: {}.", clientSessionState);
            return new ExportResult(clientSessionState, 0, nodeName);
        } else if (clientSessionState == FINISHED && sharedSubscriptionState == FINISHED) {
            LOG.debug("Local retained message export failed with status: {}.", retainedMessageState);
            return new ExportResult(retainedMessageState, 0, nodeName);
        } else if (retainedMessageState == FINISHED && clientSessionState == FINISHED) {
            LOG.debug("Local shared subscription export failed with status: {}.", sharedSubscriptionState);
            return new ExportResult(sharedSubscriptionState, 0, nodeName);
        } else if (retainedMessageState == FINISHED) {
            LOG.debug("Local shared subscription export failed with status: {}.", sharedSubscriptionState);
            LOG.debug("Local client session export failed with status: {}.", clientSessionState);
            if (sharedSubscriptionState == clientSessionState) {
                return new ExportResult(clientSessionState, 0, nodeName);
            }
        } else if (clientSessionState == FINISHED) {
            LOG.debug("Local shared subscription export failed with status: {}.", sharedSubscriptionState);
            LOG.debug("Local retained message export failed with status: {}.", retainedMessageState);
            if (retainedMessageState == sharedSubscriptionState) {
                return new ExportResult(retainedMessageState, 0, nodeName);
            }
        } else if (sharedSubscriptionState == FINISHED) {
            LOG.debug("Local retained message export failed with status: {}.", retainedMessageState);
            LOG.debug("Local client session export failed with status: {}.", clientSessionState);
            if (clientSessionState == retainedMessageState) {
                return new ExportResult(clientSessionState, 0, nodeName);
            }
        }
        return new ExportResult(EXCEPTIONALLY, 0, nodeName);
    }

    /**
     * Cancels all three exporters; it does not touch the running flags.
     */
    @Override
    public void cleanUp() {
        retainedMessageExporter.cancel();
        clientSessionExporter.cancel();
        sharedSubscriptionExporter.cancel();
    }

    /**
     * Deletes the first export subdirectory whose yyyyMMdd-HHmmss name equals the timestamp at
     * second precision. An empty or unlistable directory, or no match, returns true; only an
     * IOException while deleting returns false.
     */
    @Override
    public boolean deleteBackupForTimestamp(final long timestamp) {
        final File directory = diskSpaceChecker.getExportDirectory();
        final File[] list = directory.listFiles();
        if (list == null || list.length == 0) {
            return true;
        }
        for (final File file : list) {
            if (file.isDirectory()) {
                try {
                    final LocalDateTime dateTime = LocalDateTime.parse(file.getName(), DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                    final long epochMillis = UiUtils.toEpochMillis(dateTime);
                    // Names carry only seconds, so the millisecond part is dropped: 1234567 / 1000
                    // * 1000 is 1234000.
                    if (epochMillis == timestamp / 1000 * 1000) {
                        FileUtils.deleteDirectory(file);
                        return true;
                    }
                } catch (@NotNull final DateTimeParseException | IOException e) {
                    // Directories whose names are not timestamps throw DateTimeParseException and
                    // are skipped.
                    if (e instanceof IOException) {
                        LOG.debug("Could not delete backup file for timestamp: " + UiUtils.toLocalDateTime(timestamp), e);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks one level into each timestamped subdirectory for files ending in .backup, skipping
     * collected node. files; each entry gets the parent directory's time and this node's name.
     */
    @Override
    @NotNull
    public ImmutableList<BackupFile> listLocalBackups() {

        final File directory = diskSpaceChecker.getExportDirectory();
        final File[] files = directory.listFiles();
        if (files == null) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<BackupFile> result = ImmutableList.builder();
        for (final File nodeDirectory : files) {
            if (!nodeDirectory.isDirectory()) {
                continue;
            }
            final File[] nodeFiles = nodeDirectory.listFiles();
            if (nodeFiles == null) {
                continue;
            }
            for (final File backupFile : nodeFiles) {
                if (!backupFile.isFile() || !backupFile.getName().endsWith(".backup") || backupFile.getName().startsWith("node.")) {
                    continue;
                }
                try {
                    final LocalDateTime date = LocalDateTime.parse(nodeDirectory.getName(), DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                    result.add(new BackupFile(UiUtils.toEpochMillis(date), backupFile.length(), nodeName, backupFile.getName()));
                } catch (@NotNull final DateTimeParseException e) {
                    // happens when directory with wrong timestamp is present
                }
            }
        }
        return result.build();
    }

    /**
     * Cleans up after a broadcast final status: ALREADY_RUNNING is ignored, a failure is first
     * passed to the exporters and then removes the whole directory, while FINISHED only removes
     * leftovers.
     */
    @Override
    public void onExportState(@NotNull final Level status) {

        if (status == ALREADY_RUNNING) {
            return;
        }

        /*
         * remove left-overs from an export; if the export was not finished, propagate the status first
         * and remove the whole directory. The retained message exporter directory is used.
         */
        if (status != Level.FINISHED) {
            propagateStatus(status);
            deleteStaleFiles(retainedMessageExporter.getExportDirectory(), true);
        } else {
            deleteStaleFiles(retainedMessageExporter.getExportDirectory(), false);
        }

        eventBus.post(IdleTask.getInstance());
    }

    private void propagateStatus(@NotNull final Level status) {
        retainedMessageExporter.onExportFinished(status);
        clientSessionExporter.onExportFinished(status);
        sharedSubscriptionExporter.onExportFinished(status);
    }

    /**
     * A null directory is ignored, an empty or unlistable one is deleted. Subdirectories whose
     * names are not five characters long and node. files are removed; the directory itself goes if
     * it is now empty or withCleanup is set, since && binds before ||.
     */
    private void deleteStaleFiles(@Nullable final File directory, final boolean withCleanup) {
        if (directory == null) {
            return;
        }
        try {
            final File[] files = directory.listFiles();
            if (files == null || files.length == 0) {
                FileUtils.deleteDirectory(directory);
                return;
            }
            for (final File dir : files) {
                // delete sub directories whose name is not five characters long
                if (dir.isDirectory() && dir.getName().length() != 5 && dir.exists()) {
                    FileUtils.deleteDirectory(dir);
                }
                //delete intermediate backup files
                if (dir.exists() && dir.isFile() && dir.getName().startsWith("node.")) {
                    FileUtils.forceDelete(dir);
                }
            }
            // delete directory, if empty or should cleanup whole directory
            final File[] list = directory.listFiles();
            if (list != null && list.length == 0 || withCleanup) {
                FileUtils.deleteDirectory(directory);
            }
        } catch (@NotNull final IOException e) {
            // An IOException stops the remaining deletions and is only logged at trace level.
            LOG.trace("Could not delete file / directory '" + directory.getAbsolutePath() + "' : ", e);
        }
    }

    @Override
    public boolean isBackupInProgress() {
        // True while either a cluster export or a local export holds its flag.
        return exporting.get() || localExportRunning.get();
    }

    @Override
    public boolean isLocalExportRunning() {
        return localExportRunning.get();
    }

    @Override
    public boolean isExporting() {
        return exporting.get();
    }

    @Override
    public int getNodeCount() {
        return nodeCount.get();
    }

    @Override
    public int getPendingNodeCount() {
        return pendingNodeCount.get();
    }

    @Override
    public long getLastExportTimestamp() {
        return lastExportTimestamp.get();
    }

    /**
     * Passed to each exporter's startExport along with the start time and target directory.
     */
    public enum ExportType {
        RETAINED_MESSAGE, CLIENT_SESSION, SHARED_SUBSCRIPTION
    }
}
