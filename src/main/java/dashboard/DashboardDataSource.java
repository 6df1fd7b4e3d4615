/*
 * Read-only view of dashboard state: node statuses, alarms, the current license and a client
 * count, with collections handed out as immutable types.
 */
package dashboard;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import alarm.Alarm;
import dashboard.model.NodeStatus;
import license.LicenseBase;

import annotation.NotNull;

public interface DashboardDataSource {

    ImmutableMap<String, NodeStatus> getNodeStatuses();

    ImmutableList<Alarm> getAlarms();

    @NotNull
    LicenseBase getConfig();

    int getClientCount();
}
