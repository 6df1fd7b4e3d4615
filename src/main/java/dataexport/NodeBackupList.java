/*
 * Holds one node's backups in its own copy of the list passed in.
 */
package dataexport;

import ui.admin.backup.BackupFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The backups that one node holds.
 */
public class NodeBackupList {

    private final List<BackupFile> backups;

    public NodeBackupList(final List<BackupFile> backups) {
        this.backups = new ArrayList<>(backups);
    }

    public List<BackupFile> getBackups() {
        // Hands out that copy itself, not a new one.
        return backups;
    }
}
