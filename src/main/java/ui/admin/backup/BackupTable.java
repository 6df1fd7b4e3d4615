/*
 * A Vaadin grid that lists BackupFile rows. Each row shows a formatted start date, the compressed
 * size, a download button and a delete button. setBackupFiles sorts the rows newest first, loads
 * them and fixes the grid height in pixels to fit them. Per-row buttons are made from the services
 * held in the fields: downloads go through DownloadTableButton and deletes through a
 * DeleteBackupButton click listener.
 */
package ui.admin.backup;

import annotation.NotNull2;

import app.event.CountingEventBus;
import app.controlcenter.UiUtils;
import app.ui.buttons.DownloadTableButton;

import backup.BackupDownloader;

import backup.DataBackupService;

import backupdownload.DeleteBackupButton;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.UI;

import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

/**
 * This table shows the list of backup files with a download and a delete button for each
 */
public class BackupTable extends Grid<BackupFile> {

    @NotNull2
    private final UI ui;
    @NotNull2
    private final CountingEventBus backupService;
    @NotNull2
    private final DataBackupService deleteService;
    @NotNull2
    private final BackupDownloader downloadService;
    @NotNull2
    private final ListeningExecutorService executorService;
    /**
     * Size of the list from the last setBackupFiles call; used for the height calculation.
     */
    private int fileCount = 0;

    public BackupTable(@NotNull2 final UI ui, @NotNull2 final CountingEventBus backupService,
                       @NotNull2 final DataBackupService deleteService, @NotNull2 final BackupDownloader downloadService,
                       @NotNull2 final ListeningExecutorService executorService, @NotNull2 final List<BackupFile> list) {
        this.ui = ui;
        this.backupService = backupService;
        this.deleteService = deleteService;
        this.downloadService = downloadService;
        this.executorService = executorService;
        // Column setup and row heights come before setBackupFiles because the height formula reads
        // getBodyRowHeight.
        setSizeFull();
        setStyleName("hmq-backup-table");
        createColumnsForTable();
        setHeaderRowHeight(28);
        setBodyRowHeight(30);
        setBackupFiles(list);
    }

    /**
     * Adds the necessary columns to the table
     */
    private void createColumnsForTable() {
        // Sorting is turned off on every column because setBackupFiles already fixes the order by
        // timestamp.
        addColumn(file -> UiUtils.toLocalDateTime(file.getTimestamp()).format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).setCaption("Start Date").setExpandRatio(30).setResizable(false).setSortable(false);
        // The expand ratios add up to 100, so extra width is split 30/30/20/20 across the four
        // columns.
        addColumn(file -> UiUtils.formatBytes(file.getCompressedSize())).setCaption("Compressed Size").setExpandRatio(30).setResizable(false).setSortable(false);
        // A new download button is built for each rendered row.
        addComponentColumn(file -> createDownloadButton(file)).setCaption("Actions").setExpandRatio(20).setResizable(false).setSortable(false);
        // The delete column has an empty header caption.
        addComponentColumn(file -> createDeleteButton(file)).setCaption("").setExpandRatio(20).setResizable(false).setSortable(false);
    }

    /**
     * Sets the table contents to the provided list of backup files
     *
     * @param backupFiles the backup file information
     */
    public void setBackupFiles(@NotNull2 final List<BackupFile> backupFiles) {
        Preconditions.checkNotNull(backupFiles, "The backup files may never be null");
        fileCount = backupFiles.size();
        // Sorts the caller's list in place, newest timestamp first, so the list passed in must be
        // modifiable.
        backupFiles.sort(Comparator.comparingLong(BackupFile::getTimestamp).reversed());
        setItems(backupFiles);
        // The height is the 28 px header plus each row's 30 px body height and 6 px extra. For
        // example, 3 files give 28 + 3 × 36 = 136 px, and an empty list leaves only the 28 px
        // header.
        setHeight(28 + (getFileCount() * ((int) getBodyRowHeight() + 6)), Sizeable.Unit.PIXELS);
    }

    /**
     * Creates a download button for a backup file row
     *
     * @param backupFile the file
     * @return the download button
     */
    @VisibleForTesting
    @NotNull2
    DownloadTableButton createDownloadButton(@NotNull2 final BackupFile backupFile) {
        return new DownloadTableButton(ui, backupFile, downloadService, backupService, executorService);
    }

    /**
     * Creates a delete button for a backup file row
     *
     * @param backupFile the file
     * @return the delete button
     */
    @VisibleForTesting
    @NotNull2
    Button createDeleteButton(@NotNull2 final BackupFile backupFile) {
        final Button curButton = new Button("delete");
        curButton.setIcon(FontAwesome.TIMES_CIRCLE);
        curButton.setStyleName("hmq-table-button");
        // The delete action lives in the DeleteBackupButton listener, which receives the UI, the
        // delete service, the row's file and the executor.
        curButton.addClickListener(new DeleteBackupButton(ui, deleteService, backupFile, executorService));
        return curButton;
    }

    /**
     * Returns the count saved in the last setBackupFiles call, boxed as an Integer.
     */
    public Integer getFileCount() {
        return fileCount;
    }

}
