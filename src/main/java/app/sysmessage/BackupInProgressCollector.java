/*
 * Adds an informational alarm to a caller-supplied list while the backup service reports a backup
 * running. collect and addBackupMessage share this one path, and both always return null.
 */
package app.sysmessage;

import alarm.Alarm;
import alarm.MessageCategory;
import alarm.NotificationLevel;

import annotation.NotNull;
import annotation.Nullable;

import backup.BackupService;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.List;

import javax.inject.Inject;

@LazySingleton
public class BackupInProgressCollector implements MessageCollector<Void> {

    private final static String backupMessage = "There is currently a backup creation in progress";
    @NotNull
    private final BackupService backupService;

    @Inject
    public BackupInProgressCollector(@NotNull final BackupService backupService) {
        this.backupService = backupService;
    }

    @Override
    @Nullable
    public Void collect(@NotNull final List<Alarm> alarms) {
        return addBackupMessage(alarms);
    }

    @Nullable
    public Void addBackupMessage(@NotNull final List<Alarm> alarms) {
        // The backup state is polled on every call, so the alarm appears only while a backup runs.
        // It is stamped with the time of this call, not with when the backup began.
        if (backupService.isBackupInProgress()) {
            alarms.add(new Alarm(System.currentTimeMillis(), backupMessage, NotificationLevel.INFO,
                    MessageCategory.CONNECTION_LIMIT));
        }
        return null;
    }
}
