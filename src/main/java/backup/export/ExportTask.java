package backup.export;

import annotation.NotNull;
import annotation.Nullable;

import backup.BackupManager;
import backup.Level;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * One part of a backup export. A caller starts it with a type and target folder, waits on the
 * returned future for a Level, and may cancel it before completion.
 */
public interface ExportTask {

    /**
     * Start the export
     *
     * @param startTime the start time of the export
     * @return a future, which will complete, when export is done, with a {@code Level}
     * @see Level
     */
    @NotNull
    ListenableFuture<Level> startExport(final long startTime, @NotNull final BackupManager.ExportType type, @NotNull File folder);

    /**
     * Finish the export task.
     *
     * @param status the last {@link Level} of the export
     */
    void onExportFinished(@NotNull final Level status);

    /**
     * cancel a running export task
     */
    void cancel();

    /**
     * provide the directory, where the backup will be written to
     *
     * @return the directory or {@code null}
     */
    @Nullable
    File getExportDirectory();
}
