/*
 * Handles a click on a backup's delete button. The click opens a confirm window, and only its OK
 * button sends the delete to the node named in the backup entry. The answer arrives asynchronously
 * on the given executor, so every page change is wrapped in ui.access to run under the UI's
 * session. A confirmed delete is written to the audit log, and the current view is reloaded so the
 * list refreshes.
 */
package backupdownload;

import annotation.NotNull2;
import annotation.Nullable2;
import app.dialog.ConfirmWindow;
import audit.AuditLog;
import backup.DataBackupService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import ui.admin.backup.BackupFile;

/**
 * Deletes a backup on the node that holds it once the user confirms, then shows the page again.
 */
public class DeleteBackupButton implements Button.ClickListener {

    private final UI ui;
    private final DataBackupService backupService;
    private final BackupFile backupFile;
    private final ListeningExecutorService executor;

    public DeleteBackupButton(@NotNull2 final UI ui, @NotNull2 final DataBackupService backupService,
                              @NotNull2 final BackupFile backupFile, @NotNull2 final ListeningExecutorService executor) {
        this.ui = ui;
        this.backupService = backupService;
        this.backupFile = backupFile;
        this.executor = executor;
    }

    @Override
    public void buttonClick(@NotNull2 final Button.ClickEvent event) {
        // A new window is built on every click, so each delete is confirmed separately.
        final ConfirmWindow confirm = new ConfirmWindow(ui, "Delete the backup " + backupFile.getPath() + " on node " + backupFile.getName() + "?");
        confirm.getOkButton().addClickListener(click -> {
            // The window is closed before the delete is sent; the answer comes back later through
            // the callback.
            confirm.close();
            Futures.addCallback(backupService.deleteBackupOnNode(backupFile.getTimestamp(), backupFile.getName()), new FutureCallback<>() {
                @Override
                public void onSuccess(@Nullable2 final Boolean deleted) {
                    ui.access(() -> {
                        // A null or false answer counts as not deleted, and only a true answer is
                        // audited.
                        if (Boolean.TRUE.equals(deleted)) {
                            AuditLog.log(ui, "Deleted backup file {} on node {}", backupFile.getPath(), backupFile.getName());
                            Notification.show("Backup deleted");
                        } else {
                            Notification.show("The backup could not be deleted", Notification.Type.ERROR_MESSAGE);
                        }
                        // Navigating to the current state rebuilds the view, so the list shows the
                        // backups as they are now. This happens after both a true and a false
                        // answer.
                        ui.getNavigator().navigateTo(ui.getNavigator().getState());
                    });
                }

                @Override
                public void onFailure(@NotNull2 final Throwable t) {
                    // On a failure the view is not reloaded, and the list stays as it was.
                    ui.access(() -> Notification.show("The backup could not be deleted", Notification.Type.ERROR_MESSAGE));
                }
            }, executor);
        });
        ui.addWindow(confirm);
    }
}
