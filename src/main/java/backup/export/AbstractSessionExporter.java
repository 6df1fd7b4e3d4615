package backup.export;

import annotation.NotNull;
import annotation.Nullable;
import app.cluster.transport.ClusterCommunicationService;
import app.providers.RetainedMessageStore;
import backup.BackupManager;
import backup.ExportXml;
import backup.Level;
import cluster.ClusterConfig;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import config.ClusterConfiguration;
import config.ConfigReader;
import persistence.retained.Pair;
import query.RetainedQuery;
import stats.ConnectionStats;

import javax.xml.stream.XMLOutputFactory;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The run of one part of an export over the data that this node owns: the part reads its store in
 * batches and writes them into the export folder until it is read to its end or the export stops
 * (aborted, cancelled, shut down, or the nodes of the cluster changed, which moves data).
 *
 * @param <T> the items of one batch.
 */
public abstract class AbstractSessionExporter<T> implements ExportTask {

    protected final AtomicReference<Level> abortState = new AtomicReference<>();
    protected final AtomicBoolean canceled = new AtomicBoolean();
    protected final AtomicBoolean replicating = new AtomicBoolean();
    protected final AtomicReference<File> exportDirectory = new AtomicReference<>();
    protected final AtomicLong exportedCount = new AtomicLong();
    protected final AtomicInteger fileCounter = new AtomicInteger();
    protected final AtomicInteger lastClosedFileIndex = new AtomicInteger();
    protected final XMLOutputFactory xmlFactory = XMLOutputFactory.newInstance();
    protected final long minFreeDiskSpace;
    protected final String brokerVersion;
    /**
     * The keys whose owner this node is: each node exports its own share, so nothing is exported twice.
     */
    protected final RetainedQuery exportScope;
    protected final int chunkSize;
    protected final ListeningExecutorService callbackExecutor;
    private final int bucketCount;

    protected AbstractSessionExporter(final ConnectionStats connectionStats, final ClusterConfiguration clusterConfiguration,
                                      final ConfigReader configReader, final ListeningExecutorService callbackExecutor,
                                      final RetainedMessageStore retainedMessageStore,
                                      final ClusterCommunicationService communicationService, final ClusterConfig clusterConfig) {
        this.minFreeDiskSpace = configReader.getLong("data-backup.disk-space.threshold");
        this.brokerVersion = connectionStats.getVersion();
        this.exportScope = new RetainedQuery(clusterConfiguration.getNodeId(), clusterConfig, 0);
        this.chunkSize = configReader.getInt("persistence.retained.batched.read.count");
        this.bucketCount = configReader.getInt("persistence.bucket.count");
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Reads the next batch into the pair and writes it, then goes on with the next or completes the
     * future.
     */
    protected abstract void export(@Nullable Pair<T> cursorResult, @NotNull SettableFuture<Level> future, long startTime);

    @Override
    @NotNull
    public ListenableFuture<Level> startExport(final long startTime, @NotNull final BackupManager.ExportType type, @NotNull final File folder) {
        abortState.set(null);
        canceled.set(false);
        replicating.set(false);
        exportedCount.set(0);
        fileCounter.set(0);
        lastClosedFileIndex.set(0);
        exportDirectory.set(folder);
        final SettableFuture<Level> future = SettableFuture.create();
        callbackExecutor.execute(() -> {
            try {
                export(new Pair<>(bucketCount, chunkSize), future, startTime);
            } catch (final RuntimeException e) {
                future.setException(e);
            }
        });
        return future;
    }

    @Override
    public void onExportFinished(@NotNull final Level status) {
        abortState.compareAndSet(null, status);
    }

    @Override
    public void cancel() {
        canceled.set(true);
    }

    @Override
    @Nullable
    public File getExportDirectory() {
        return exportDirectory.get();
    }

    /**
     * Ends a run: its files are closed by the part itself, and the folder stays for the zip.
     */
    protected void cleanUp() {
        fileCounter.set(0);
        lastClosedFileIndex.set(0);
    }

    /**
     * @return a file name for the client id: the id itself if it is plain, otherwise its URL-safe
     * base64, so that no id leaves the folder or clashes with another.
     */
    protected String getFileName(final File folder, final String clientId) {
        if (clientId.matches("[A-Za-z0-9_.-]{1,100}") && !clientId.startsWith(".")) {
            return clientId;
        }
        final String name = "b64_" + Base64.getUrlEncoder().withoutPadding().encodeToString(clientId.getBytes(StandardCharsets.UTF_8));
        return ExportXml.needsBase64(name) || name.length() > 200 ? "h" + Integer.toHexString(clientId.hashCode()) : name;
    }
}
