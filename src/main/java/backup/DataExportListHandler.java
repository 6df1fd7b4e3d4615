/*
 * Answers a request of the V2 cancel class with the backups this node holds, wrapped in a
 * NodeBackupList. It cancels nothing and ignores the request's content and its sender.
 */
package backup;

import annotation.NotNull2;
import app.request.RequestReceiver;
import dataexport.NodeBackupList;
import response.ResponseListener;
import transfer.DataExportCancelRequestV2;

import javax.inject.Inject;

/**
 * Answers with the backups that this node holds.
 */
public class DataExportListHandler implements RequestReceiver<DataExportCancelRequestV2> {

    private final BackupService backupService;

    @Inject
    public DataExportListHandler(final BackupService backupService) {
        this.backupService = backupService;
    }

    @Override
    public void receive(@NotNull2 final DataExportCancelRequestV2 request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // The service is queried again on every request; no list is kept in this handler.
        responseListener.respondOk(new NodeBackupList(backupService.listLocalBackups()));
    }
}
