/*
 * Starts this node's share of an export when another node triggers it, using the trigger id as the
 * export's start time. It answers only once that local export has ended: a result answers OK, and
 * any failure answers FAILED.
 */
package backup;

import annotation.NotNull2;
import annotation.Nullable;
import app.request.RequestReceiver;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import dataexport.ExportResult;
import response.ResponseListener;
import response.ResponseStatus;
import transfer.DataExportTriggerRequest;

import javax.inject.Inject;

/**
 * Exports this node's data for the export that another node started, and answers with how it ended.
 */
public class DataExportTriggerHandler implements RequestReceiver<DataExportTriggerRequest> {

    private final BackupService backupService;

    @Inject
    public DataExportTriggerHandler(final BackupService backupService) {
        this.backupService = backupService;
    }

    @Override
    public void receive(@NotNull2 final DataExportTriggerRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // Receive returns at once, and the response is sent later from the callback, so the
        // request stays open while the export runs. The direct executor runs the callback on
        // whichever thread completes the future, which is enough because the callback only sends a
        // response.
        Futures.addCallback(backupService.startLocalExport(request.getTriggerId()), new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable final ExportResult result) {
                responseListener.respondOk(result);
            }

            @Override
            public void onFailure(final Throwable t) {
                // The exception is dropped; the sender learns only that the export failed.
                responseListener.respond(ResponseStatus.FAILED);
            }
        }, MoreExecutors.directExecutor());
    }
}
