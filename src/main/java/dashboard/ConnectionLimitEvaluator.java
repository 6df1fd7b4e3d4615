/*
 * Keeps license-limit alarms in an alarm list supplied by the caller in step with cluster load.
 * evaluate picks the check by license type. For CPU-limited licenses it compares the summed
 * per-node stats counts with the licensed cores. For other licenses it compares the summed latest
 * history values with the connection limit and the warning limit. Each alarm kind is remembered in
 * a field so that later runs can find and remove the instance they added, and an alarm is created
 * again only when it is no longer in the list.
 */
package dashboard;

import app.controlcenter.UiUtils;

import com.google.common.annotations.VisibleForTesting;

import dashboard.alarm.AlarmMessages;
import alarm.Alarm;
import alarm.MessageCategory;
import dashboard.model.NodeStatus;
import alarm.NotificationLevel;
import license.LicenseBase;
import licensing.LicenseType;

import annotation.NotNull;
import annotation.Nullable;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

abstract class ConnectionLimitEvaluator implements DashboardCollectorTask {
    /**
     * Last instance of each alarm kind this evaluator added. It is kept so a later evaluation can
     * check for it and remove it from the list.
     */
    @Nullable
    private Alarm errorAlarm;
    @Nullable
    private Alarm warnAlarm;
    @Nullable
    private Alarm limitAlarm;

    @VisibleForTesting
    void evaluate(@NotNull Map<String, NodeStatus> nodeStatuses, @NotNull List<Alarm> alarms, @NotNull LicenseBase licenseBase) {
        if (licenseBase.getType().equals(LicenseType.CPU_LIMITED)) {
            checkCpuLimit(nodeStatuses, alarms, licenseBase);
        } else {
            checkConnectionLimit(nodeStatuses, alarms, licenseBase);
        }
    }

    private void checkCpuLimit(@NotNull final Map<String, NodeStatus> nodeStatuses, @NotNull List<Alarm> alarms, @NotNull final LicenseBase licenseBase) {
        final long limit = licenseBase.asFeature().getCores();
        // A negative core count means no limit and removes the limit alarm. For example, 4 cores
        // and node counts 2 and 3 sum to 5 > 4, which raises the alarm, while a sum of exactly 4
        // clears it.
        if (limit > -1) {
            long count = 0;
            for (final NodeStatus node : nodeStatuses.values()) {
                count += node.getStats().getCount();
            }
            final long timestamp = UiUtils.toEpochMillis(LocalDateTime.now());
            if (count > limit) {
                addLimitAlarm(timestamp, alarms);
            } else {
                alarms.remove(limitAlarm);
            }
        } else {
            alarms.remove(limitAlarm);
        }
    }

    private void checkConnectionLimit(@NotNull final Map<String, NodeStatus> nodeStatuses, @NotNull List<Alarm> alarms, @NotNull final LicenseBase licenseBase) {
        final long limit = licenseBase.asStandard().getLimit();
        // A limit of 0 or less means no connection limit and clears both alarms. Each node adds
        // its most recent history value, or 0 if it has no history. With limit 1000 and warning
        // limit 800, a total of 1000 raises the error alarm, 850 raises the warning and 500 clears
        // both.
        if (limit > 0) {
            final long warningLimit = licenseBase.asStandard().getWarningLimit();
            long current = 0;
            for (final NodeStatus node : nodeStatuses.values()) {
                final Map.Entry<?, Long> entry = node.getHistory().lastEntry();
                current += entry == null ? 0 : entry.getValue();
            }
            final long timestamp = UiUtils.toEpochMillis(LocalDateTime.now());
            if (current >= limit) {
                addErrorAlarm(timestamp, alarms);
            } else if (warningLimit > 0 && current >= warningLimit) {
                addWarnAlarm(timestamp, alarms);
            } else {
                clearAlarms(alarms);
            }
        } else {
            clearAlarms(alarms);
        }
    }


    /**
     * If the list already contains the remembered alarm, nothing changes and that alarm keeps its
     * first timestamp; otherwise a fresh alarm stamped with this timestamp is added.
     */
    private void addLimitAlarm(final long timestamp, final List<Alarm> alarms) {
        if (!alarms.contains(limitAlarm)) {
            limitAlarm = new Alarm(timestamp, AlarmMessages.translate(AlarmMessages.LIMIT_KEY), NotificationLevel.ERROR, MessageCategory.CONNECTION_LIMIT);
            alarms.add(limitAlarm);
        }
    }

    /**
     * Error and warning exclude each other: the warning is removed before the error alarm is
     * added, and addWarnAlarm does the reverse.
     */
    private void addErrorAlarm(final long timestamp, final List<Alarm> alarms) {
        alarms.remove(warnAlarm);
        if (!alarms.contains(errorAlarm)) {
            errorAlarm = new Alarm(timestamp, AlarmMessages.translate(AlarmMessages.ERROR_KEY), NotificationLevel.ERROR, MessageCategory.CONNECTION_LIMIT);
            alarms.add(errorAlarm);
        }
    }

    private void addWarnAlarm(final long timestamp, final List<Alarm> alarms) {
        alarms.remove(errorAlarm);
        if (!alarms.contains(warnAlarm)) {
            warnAlarm = new Alarm(timestamp, AlarmMessages.translate(AlarmMessages.WARN_KEY), NotificationLevel.WARN, MessageCategory.CONNECTION_LIMIT);
            alarms.add(warnAlarm);
        }
    }

    /**
     * The CPU limit alarm is not touched here; only checkCpuLimit removes it.
     */
    private void clearAlarms(final List<Alarm> alarms) {
        alarms.remove(warnAlarm);
        alarms.remove(errorAlarm);
    }
}
