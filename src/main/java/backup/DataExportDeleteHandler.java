/*
 * Receives a delete request and deletes this node's backup of the export whose id the request
 * carries. It answers OK with a boolean that tells whether the deletion worked.
 */
package backup;

import annotation.NotNull2;
import app.request.RequestReceiver;
import response.ResponseListener;
import transfer.DataExportDeleteRequest;

import javax.inject.Inject;

/**
 * Deletes this node's backup of an export and answers whether it could.
 */
public class DataExportDeleteHandler implements RequestReceiver<DataExportDeleteRequest> {

    private final BackupService backupService;

    @Inject
    public DataExportDeleteHandler(final BackupService backupService) {
        this.backupService = backupService;
    }

    @Override
    public void receive(@NotNull2 final DataExportDeleteRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // The export id is passed as the timestamp that identifies the backup. A false result is
        // still sent as an OK response that carries false.
        responseListener.respondOk(backupService.deleteBackupForTimestamp(request.getExportId()));
    }
}
