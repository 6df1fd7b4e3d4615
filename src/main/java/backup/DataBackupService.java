package backup;

import annotation.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

import dataexport.ExportResult;

import java.util.List;

import ui.admin.backup.BackupFile;

/**
 * Cluster-wide export and backup operations. isExporting and the node counters describe an export
 * this node coordinates, while isLocalExportRunning describes only this node's own part.
 */
public interface DataBackupService extends BackupSender, ExportStateQuery {

    /**
     * Triggers an export on each node of the cluster.
     *
     * @return a result containing the export state, size and node name
     */
    @NotNull
    ListenableFuture<ExportResult> startExport();

    /**
     * Clears the data of the current export.
     */
    @NotNull
    ListenableFuture<Void> clearExportData();

    /**
     * Deletes the node's backup file corresponding to the supplied timestamp
     *
     * @param timestamp the timestamp of the backup to be deleted on that node.
     * @return a {@link Boolean} indicating deletion result
     */
    @NotNull
    ListenableFuture<Boolean> deleteBackupOnNode(final long timestamp, @NotNull final String nodeName);

    /**
     * Lists all available backup files in the cluster.
     *
     * @return a list of {@link BackupFile}
     */
    @NotNull
    ListenableFuture<List<BackupFile>> listClusterBackups();

    /**
     * Checks if a cluster-wide export is running
     *
     * @return true, if an export is running
     */
    boolean isExporting();

    /**
     * @return the number of all nodes in the cluster
     */
    int getNodeCount();

    /**
     * @return the number of all nodes, the export has not been finished yet
     */
    int getPendingNodeCount();

    /**
     * @return the timestamp of the last export in milliseconds
     */
    long getLastExportTimestamp();
}
