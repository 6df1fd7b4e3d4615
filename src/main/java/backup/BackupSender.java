package backup;

import annotation.NotNull;

import com.google.common.util.concurrent.ListenableFuture;

import dataexport.FileContent;

/**
 * Pulls a backup file from a remote node one chunk per call; the caller chooses and advances the
 * chunk index.
 */
public interface BackupSender {

    /**
     * Send a single chunk of a backup file from remote to this node
     *
     * @param directory  the remote local directory name of the chunk file to be sent
     * @param chunkIndex the chunk index
     * @param remoteNode the name of the remote node to get the file chunk from
     * @return a {@link ListenableFuture} containing a {@link FileContent}
     */
    @NotNull
    ListenableFuture<FileContent> sendBackupFile(@NotNull String directory, int chunkIndex, @NotNull String remoteNode);
}
