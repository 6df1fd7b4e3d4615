package backup;

import annotation.NotNull2;
import app.request.RequestReceiver;
import response.ResponseListener;
import transfer.DataExportFinishedRequest;

import javax.inject.Inject;

/**
 * Takes the status with which an export ended: a failed one stops this node's part and removes
 * its files.
 */
public class DataExportFinishedHandler implements RequestReceiver<DataExportFinishedRequest> {

    private final BackupService backupService;

    @Inject
    public DataExportFinishedHandler(final BackupService backupService) {
        this.backupService = backupService;
    }

    @Override
    public void receive(@NotNull2 final DataExportFinishedRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        backupService.onExportState(request.getResult());
        responseListener.acknowledge();
    }
}
