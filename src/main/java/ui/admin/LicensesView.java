/*
 * Builds the backup page: a button that starts an export of the cluster, a status label, and a
 * table of the backups of the nodes. The export and the listing both run as futures whose
 * callbacks run on the background executor, and they change components only inside ui.access,
 * which holds the session lock. Every export that returns a result, even one that did not finish,
 * reloads the table without replacing the export's message. Only the first load writes the backup
 * count. The page opens only for users with backup access.
 */
package ui.admin;

import annotation.NotNull2;
import annotation.Nullable2;
import app.controlcenter.UiUtils;
import app.event.CountingEventBus;
import audit.AuditLog;
import backup.BackupDownloader;
import backup.DataBackupService;
import backup.Level;
import dataexport.ExportResult;
import ui.admin.backup.BackupFile;
import ui.admin.backup.BackupTable;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import java.util.ArrayList;
import java.util.List;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.executor.BackgroundExecutor;
import app.packet.HeaderBar;
import app.view.FrameView;
import controlcenter.auth.PermissionChecks;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;

import javax.inject.Inject;

/**
 * The Backup page.
 */
public class LicensesView extends FrameView {

    public static final Resource MENU_ICON = FontAwesome.CARET_RIGHT;
    public static final String VIEW_NAME = "Backup";

    private final DataBackupService backupService;
    private final BackupDownloader backupDownloader;
    private final CountingEventBus eventBus;
    private final ListeningExecutorService executor;

    @Inject
    LicensesView(@NotNull2 final HeaderBar headerBar,
                 @NotNull2 final ContentLoader contentLoader,
                 @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                 @NotNull2 final ControlCenterService2 controlCenterService,
                 @NotNull2 final DataBackupService backupService,
                 @NotNull2 final BackupDownloader backupDownloader,
                 @NotNull2 final CountingEventBus eventBus) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, "Backup");
        this.backupService = backupService;
        this.backupDownloader = backupDownloader;
        this.eventBus = eventBus;
        this.executor = executor;
    }

    /**
     * A button that starts an export of the cluster, its status, and the backups of every node.
     */
    @Override
    protected void fill(@NotNull2 final VerticalLayout content) {
        // The UI is taken once so that the callbacks, which run on the background executor, can
        // pass their changes through ui.access.
        final UI ui = getUI();
        final Label status = new Label("Loading the backups of the nodes ...");
        status.setId("backup-status");
        // The table starts with an empty list, and load fills it when the listing arrives.
        final BackupTable table = new BackupTable(ui, eventBus, backupService, backupDownloader, executor, new ArrayList<>());
        table.setId("backup-table");
        table.setWidth(800, Unit.PIXELS);
        final Button export = new Button("Create Backup", FontAwesome.DOWNLOAD);
        export.setId("backup-export");
        export.setStyleName("hmq-content-button");
        export.addClickListener(click -> {
            // The button stays disabled until a callback enables it again, so no second export can
            // start while one is running.
            export.setEnabled(false);
            status.setValue("Creating a backup of the cluster ...");
            AuditLog.log(ui, "Started a backup of the cluster");
            Futures.addCallback(backupService.startExport(), new FutureCallback<>() {
                @Override
                public void onSuccess(@Nullable2 final ExportResult result) {
                    ui.access(() -> {
                        export.setEnabled(true);
                        // A FINISHED result shows its size, formatted by UiUtils; a null result is
                        // reported as EXCEPTIONALLY; any other status is shown by its name.
                        status.setValue(result != null && result.getStatus() == Level.FINISHED
                                ? "Backup created (" + UiUtils.formatBytes(result.getSize()) + ")."
                                : "The backup was not created: " + (result == null ? Level.EXCEPTIONALLY : result.getStatus()) + ".");
                    });
                    // Called outside ui.access because load only starts a future; false keeps the
                    // export message in the label instead of the count.
                    load(ui, table, status, false);
                }

                @Override
                public void onFailure(@NotNull2 final Throwable t) {
                    ui.access(() -> {
                        export.setEnabled(true);
                        status.setValue("The backup failed: " + t.getMessage());
                    });
                }
            }, executor);
        });
        content.addComponents(export, status, table);
        load(ui, table, status, true);
    }

    /**
     * Lists the backups of the cluster. On success it replaces the table's files with a copy of
     * the list, or with an empty list when the result is null; on failure only the status label
     * changes and the table keeps its rows.
     */
    private void load(final UI ui, final BackupTable table, final Label status, final boolean showCount) {
        Futures.addCallback(backupService.listClusterBackups(), new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable2 final List<BackupFile> backups) {
                ui.access(() -> {
                    table.setBackupFiles(backups == null ? new ArrayList<>() : new ArrayList<>(backups));
                    // The count is read from the table after setBackupFiles, so it reflects the
                    // list just loaded.
                    if (showCount) {
                        status.setValue(table.getFileCount() + " backups in the cluster.");
                    }
                });
            }

            @Override
            public void onFailure(@NotNull2 final Throwable t) {
                ui.access(() -> status.setValue("The backups could not be listed: " + t.getMessage()));
            }
        }, executor);
    }

    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        // The permission is checked through the Control Center service passed to the superclass.
        return PermissionChecks.hasBackupAccess(controlCenterService, username);
    }
}
