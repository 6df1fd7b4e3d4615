/*
 * Guava FutureCallback for the Void future that prepares a backup download. On success it reads
 * the shared aborted flag and, if the flag is set, has the downloader clean up the backup. On
 * failure it posts an entry with the backup id and a message to the event bus. Both paths
 * re-enable the button through UI.access.
 */
package callback;

import annotation.NotNull2;
import annotation.Nullable2;
import app.dialog.ConfirmWindow;
import app.event.CountingEventBus;
import app.value.PairEntry;
import backup.BackupDownloader;
import com.google.common.util.concurrent.FutureCallback;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends the preparation of a backup download: the trigger button is usable again; a failure is
 * posted for the popup to show, and an aborted preparation leaves no file behind.
 */
public class DownloadPreparationCallback implements FutureCallback<Void> {

    private final Button button;
    /**
     * Shared with other code that can set it. It is read only once, when the preparation succeeds,
     * so a value set after that moment is not seen here.
     */
    private final AtomicBoolean aborted;
    private final BackupDownloader backupDownloader;
    private final CountingEventBus eventBus;
    private final UI ui;
    private final String backupId;
    private final String filename;

    public DownloadPreparationCallback(@NotNull2 final Button button, @NotNull2 final ConfirmWindow popup,
                                       @NotNull2 final AtomicBoolean aborted, @NotNull2 final BackupDownloader backupDownloader,
                                       @NotNull2 final CountingEventBus eventBus, @NotNull2 final UI ui,
                                       @NotNull2 final String backupId, @NotNull2 final String filename) {
        this.button = button;
        this.aborted = aborted;
        this.backupDownloader = backupDownloader;
        this.eventBus = eventBus;
        this.ui = ui;
        this.backupId = backupId;
        this.filename = filename;
    }

    @Override
    public void onSuccess(@Nullable2 final Void result) {
        if (aborted.get()) {
            backupDownloader.cleanupBackup(backupId, true);
        }
        // UI.access runs the change with the Vaadin session locked, because this callback may run
        // on a thread outside the UI.
        ui.access(() -> button.setEnabled(true));
    }

    @Override
    public void onFailure(@NotNull2 final Throwable t) {
        // The failure path does not read the aborted flag, so no cleanup runs here. The pair's
        // third value is null, and a throwable without a message shows as "null" in the text.
        eventBus.post(new PairEntry(backupId, "Preparing " + filename + " failed: " + t.getMessage(), null));
        ui.access(() -> button.setEnabled(true));
    }
}
