/*
 * Builds the full alarm list on request. The synchronous collectors fill a fresh list in a fixed
 * order, then the cluster version check runs asynchronously and may append its alarm last. The
 * returned future completes with that same list once the version check finishes, whether it
 * succeeded or failed, so callers never receive an exception from it. Each call builds a new list.
 */
package app.sysmessage;

import alarm.Alarm;

import annotation.NotNull;
import annotation.Nullable;

import app.executor.BackgroundExecutorQualifier;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import metrics.MetricSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class RemoteAttentionCollector implements MetricSupplier<List<Alarm>>, AsyncMessageSource {

    private static final Logger log = LoggerFactory.getLogger(RemoteAttentionCollector.class);

    @NotNull
    private final VersionMismatchCollector versionMismatchCollector;
    @NotNull
    private final DroppedMessageCollector droppedMessageCollector;
    @NotNull
    private final TrialExpiredCollector trialExpiredCollector;
    @NotNull
    private final BackupInProgressCollector backupCollector;
    @NotNull
    private final DataImportInProgressCollector dataImportCollector;
    @NotNull
    private final MessageSourceCollector messageSourceCollector;
    @NotNull
    private final ListeningExecutorService executor;

    @Inject
    public RemoteAttentionCollector(@NotNull final VersionMismatchCollector versionMismatchCollector,
                                    @NotNull @BackgroundExecutorQualifier final ListeningExecutorService executor,
                                    @NotNull final DroppedMessageCollector droppedMessageCollector,
                                    @NotNull final TrialExpiredCollector trialExpiredCollector,
                                    @NotNull final BackupInProgressCollector backupCollector,
                                    @NotNull final DataImportInProgressCollector dataImportCollector,
                                    @NotNull final MessageSourceCollector messageSourceCollector) {
        this.versionMismatchCollector = versionMismatchCollector;
        this.droppedMessageCollector = droppedMessageCollector;
        this.backupCollector = backupCollector;
        this.executor = executor;
        this.trialExpiredCollector = trialExpiredCollector;
        this.dataImportCollector = dataImportCollector;
        this.messageSourceCollector = messageSourceCollector;
    }

    @Override
    @NotNull
    public ListenableFuture<List<Alarm>> getValue() {

        // A CopyOnWriteArrayList is used because the version check appends to it from the
        // background executor thread, not from the calling thread.
        final List<Alarm> alarms = new CopyOnWriteArrayList<>();
        // The order of these calls fixes the order of alarms: dropped messages, expired trials,
        // backup, import, then source notifications.
        droppedMessageCollector.collect(alarms);
        trialExpiredCollector.addTrialExpiredMessages(alarms);
        backupCollector.addBackupMessage(alarms);
        dataImportCollector.addImportMessage(alarms);
        messageSourceCollector.addSourceMessages(alarms);

        // Must come after the synchronous collectors. Any mismatch alarm is appended before this
        // future completes, so it ends up last in the list.
        final ListenableFuture<Void> versionMismatchCollectorCollect = versionMismatchCollector.checkVersions(alarms);

        final SettableFuture<List<Alarm>> result = SettableFuture.create();
        Futures.addCallback(versionMismatchCollectorCollect, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable final Void aVoid) {
                result.set(alarms);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                // A failed cluster query is only logged at debug level. The alarms gathered so far
                // are still delivered, without a version alarm.
                log.debug("Collecting remote attention log messages failed: ", throwable);
                result.set(alarms);
            }
        }, executor);
        return result;
    }


}
