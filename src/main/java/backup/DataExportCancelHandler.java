/*
 * Receives a cancel request from another node, asks the backup service to stop this node's running
 * export, and then acknowledges; neither the request's content nor its sender is used.
 */
package backup;

import annotation.NotNull2;
import app.request.RequestReceiver;
import response.ResponseListener;
import transfer.DataExportCancelRequest;

import javax.inject.Inject;

/**
 * Cancels this node's running export.
 */
public class DataExportCancelHandler implements RequestReceiver<DataExportCancelRequest> {

    private final BackupService backupService;

    @Inject
    public DataExportCancelHandler(final BackupService backupService) {
        this.backupService = backupService;
    }

    @Override
    public void receive(@NotNull2 final DataExportCancelRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        backupService.cleanUp();
        // The acknowledgement is sent only after cleanUp has returned, so the sender hears back
        // once the cancel has been passed on.
        responseListener.acknowledge();
    }
}
