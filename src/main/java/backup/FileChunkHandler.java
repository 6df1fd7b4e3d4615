/*
 * Answers other nodes' requests for backup chunks: each request's file name and chunk index go to
 * the backup service, and its result comes back as an OK answer.
 */
package backup;

import annotation.NotNull2;
import app.request.RequestReceiver;
import response.ResponseListener;
import transfer.FileChunkRequest;

import javax.inject.Inject;

/**
 * Answers with a chunk of a file in this node's backup folder.
 */
public class FileChunkHandler implements RequestReceiver<FileChunkRequest> {

    private final BackupService backupService;

    @Inject
    public FileChunkHandler(final BackupService backupService) {
        this.backupService = backupService;
    }

    @Override
    public void receive(@NotNull2 final FileChunkRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // The result is sent with respondOk even when it is null because the file could not be
        // read.
        responseListener.respondOk(backupService.readBackupFile(request.getFileName(), request.getChunkIndex()));
    }
}
