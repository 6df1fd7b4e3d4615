package backup;

import annotation.NotNull;
import app.cluster.transport.ClusterCommunicationService;
import app.event.CountingEventBus;
import app.export.callback.DataExportChunkCallback;
import app.value.IndexedEntry;
import app.value.TimedEntry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import javax.inject.Singleton;
import config.ClusterConfiguration;
import config.ConfigReader;
import dataexport.FileContent;
import executor.ExportExecutor;
import app.controlcenter.UiUtils;
import stats.ConnectionStats;
import transfer.FileChunkRequest;
import ui.admin.backup.BackupFile;

import org.apache.commons.io.FileUtils;

import javax.inject.Inject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Prepares a backup of any node for download on this node: a backup of this node is served as it
 * is; one of another node is copied here in chunks first. The progress is posted on the event bus
 * under the id of the download.
 */
@Singleton
public class BackupDownloader {

    private final ClusterCommunicationService communicationService;
    private final CountingEventBus eventBus;
    private final ConnectionStats connectionStats;
    private final ListeningExecutorService executor;
    private final String nodeName;
    private final int chunkSize;
    /**
     * The copies made for downloads, by download id; a copy is deleted when its download ends.
     */
    private final Map<String, File> copies = new ConcurrentHashMap<>();
    private final Map<String, Boolean> cancelled = new ConcurrentHashMap<>();

    @Inject
    public BackupDownloader(final ClusterCommunicationService communicationService, final CountingEventBus eventBus,
                            final ConnectionStats connectionStats, @ExportExecutor final ListeningExecutorService executor,
                            final ClusterConfiguration clusterConfiguration, final ConfigReader configReader) {
        this.communicationService = communicationService;
        this.eventBus = eventBus;
        this.connectionStats = connectionStats;
        this.executor = executor;
        this.nodeName = clusterConfiguration.getNodeId();
        this.chunkSize = configReader.getInt("data-backup.collect-chunk.max-file-size");
    }

    /**
     * @return the path of a local file that holds the backup, or null if the download was cancelled.
     */
    @NotNull
    public ListenableFuture<String> prepareBackup(@NotNull final BackupFile backup, @NotNull final String id) {
        final String path = connectionStats.getExportDirectory().getName() + File.separator
                + UiUtils.toLocalDateTime(backup.getTimestamp()).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                + File.separator + backup.getPath();
        eventBus.post(new TimedEntry(id, backup.getCompressedSize(), (int) backup.getCompressedSize()));
        if (nodeName.equals(backup.getName())) {
            eventBus.post(new IndexedEntry(id, 0));
            return Futures.immediateFuture(new File(connectionStats.getBackupDirectory(), path).getAbsolutePath());
        }
        return executor.submit(() -> {
            final File copy = new File(Files.createTempDirectory(connectionStats.getBackupDirectory().toPath(), "download-").toFile(),
                    backup.getPath());
            copies.put(id, copy);
            long copied = 0;
            try (OutputStream out = new FileOutputStream(copy)) {
                for (int chunk = 0; copied < backup.getCompressedSize(); chunk++) {
                    if (cancelled.remove(id) != null) {
                        return null;
                    }
                    final FileContent content = communicationService.openQueue(new FileChunkRequest(path, chunk), backup.getName(), FileContent.class)
                            .transform(new DataExportChunkCallback(), MoreExecutors.directExecutor()).get(60, TimeUnit.SECONDS);
                    if (content == null || content.getContent().length == 0) {
                        throw new IOException("Node " + backup.getName() + " could not read the backup " + backup.getPath());
                    }
                    out.write(content.getContent());
                    copied += content.getContent().length;
                    eventBus.post(new IndexedEntry(id, (int) (backup.getCompressedSize() - copied)));
                }
            }
            return copy.getAbsolutePath();
        });
    }

    /**
     * The download ended; a failed one deletes its copy.
     */
    public void finishBackup(@NotNull final String id, final boolean failed) {
        cancelled.remove(id);
        if (failed) {
            cleanupBackup(id, true);
        }
    }

    /**
     * Deletes the copy made for the download, if any.
     */
    public void cleanupBackup(@NotNull final String id, final boolean delete) {
        final File copy = copies.remove(id);
        if (copy != null && delete) {
            FileUtils.deleteQuietly(copy.getParentFile());
        }
    }

    /**
     * Stops the copy of the download at its next chunk.
     */
    public void cancelBackup(@NotNull final String id) {
        cancelled.put(id, true);
    }
}
