/*
 * Table-row button that downloads a backup file: clicks go to a DownloadBackupListener built from
 * the file, downloader and executor, and that listener is registered on the event bus for as long
 * as the button is attached.
 */
package app.ui.buttons;

import annotation.NotNull;

import app.event.CountingEventBus;

import backupdownload.DownloadBackupListener;

import backup.BackupDownloader;

import ui.admin.backup.BackupFile;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

public class DownloadTableButton extends Button {


    @NotNull
    private final CountingEventBus eventBus;
    @NotNull
    private final DownloadBackupListener downloadListener;


    public DownloadTableButton(@NotNull final UI ui, @NotNull final BackupFile backupfile, @NotNull final BackupDownloader backupDownloader,
                               @NotNull final CountingEventBus eventBus, @NotNull final ListeningExecutorService mainService) {
        this.eventBus = eventBus;

        setCaption("download");
        setVisible(true);
        setStyleName("hmq-table-button");

        setIcon(FontAwesome.DOWNLOAD);
        // Created once and shared by the click handler and the bus registration, so attach and
        // detach act on the same instance.
        downloadListener = new DownloadBackupListener(backupfile, ui, backupDownloader, mainService, eventBus);
        addClickListener(downloadListener);
    }

    @Override
    public void attach() {
        eventBus.register(downloadListener);
        super.attach();
    }

    @Override
    public void detach() {
        eventBus.unregister(downloadListener);
        super.detach();
    }
}
