package backup;

/**
 * The backups of the cluster's data.
 */
public interface BackupService {

    /**
     * @return whether a backup is being created.
     */
    boolean isBackupInProgress();
}
