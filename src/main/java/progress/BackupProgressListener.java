package progress;

import app.value.IndexedEntry;
import app.value.TimedEntry;

/**
 * Follows the preparation of a backup download: its start (the backup id, the size of the file
 * and the bytes to copy) and each step (the bytes still to copy).
 */
public interface BackupProgressListener {

    void onBackupStarted(TimedEntry event);

    void onBackupProgress(IndexedEntry event);
}
