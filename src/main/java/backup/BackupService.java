package backup;

import annotation.NotNull;
import annotation.Nullable;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import dataexport.ExportResult;
import dataexport.FileContent;

import ui.admin.backup.BackupFile;

/**
 * The backups of the cluster's data, as this node serves them to the others.
 */
public interface BackupService {

    /**
     * @return whether a backup is being created.
     */
    boolean isBackupInProgress();

    /**
     * @return a chunk of a file in the backup folder, empty if there is none, null if it cannot be read.
     */
    @Nullable
    FileContent readBackupFile(@NotNull String directory, int chunkIndex);

    /**
     * Exports this node's data into the folder of the export that started at the time.
     */
    @NotNull
    ListenableFuture<ExportResult> startLocalExport(long startTime);

    /**
     * Cancels this node's running export.
     */
    void cleanUp();

    /**
     * @return false if the backup of the time could not be deleted.
     */
    boolean deleteBackupForTimestamp(long timestamp);

    /**
     * @return the backups that this node holds.
     */
    @NotNull
    ImmutableList<BackupFile> listLocalBackups();

    /**
     * The status with which the export ended.
     */
    void onExportState(@NotNull Level status);
}
