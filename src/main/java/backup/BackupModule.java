/*
 * Wires the backup feature into the injector. The service interface resolves to the manager, and
 * each kind of backup request is mapped to the receiver that handles it, so the request machinery
 * of the parent module can dispatch incoming requests by their class. It also supplies the shared
 * thread pool on which export parts run.
 */
package backup;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Provides;
import javax.inject.Singleton;
import core.RequestReceiverModule;
import executor.ExportExecutor;
import transfer.DataExportCancelRequest;
import transfer.DataExportCancelRequestV2;
import transfer.DataExportDeleteRequest;
import transfer.DataExportFinishedRequest;
import transfer.DataExportTriggerRequest;
import transfer.FileChunkRequest;

import java.util.concurrent.Executors;

/**
 * The backup manager and the receivers of the backup requests.
 */
public class BackupModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        // Any class that injects DataBackupService gets the BackupManager instance.
        bind(DataBackupService.class).to(BackupManager.class);

        receivers().addBinding(DataExportTriggerRequest.class).to(DataExportTriggerHandler.class);
        receivers().addBinding(FileChunkRequest.class).to(FileChunkHandler.class);
        receivers().addBinding(DataExportDeleteRequest.class).to(DataExportDeleteHandler.class);
        // A request of class DataExportCancelRequestV2 goes to the list handler, which answers
        // with this node's backups; nothing is cancelled by it.
        receivers().addBinding(DataExportCancelRequestV2.class).to(DataExportListHandler.class);
        receivers().addBinding(DataExportCancelRequest.class).to(DataExportCancelHandler.class);
        receivers().addBinding(DataExportFinishedRequest.class).to(DataExportFinishedHandler.class);
    }

    /**
     * The threads on which the parts of an export run.
     */
    @Provides
    @Singleton
    @ExportExecutor
    ListeningExecutorService exportExecutor() {
        // The cached pool adds a thread for each task that finds no idle one. The daemon threads,
        // named export-0, export-1 and so on, do not keep the JVM alive. Because the method is a
        // singleton, every injection point shares this one pool.
        return MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
                new ThreadFactoryBuilder().setNameFormat("export-%d").setDaemon(true).build()));
    }
}
