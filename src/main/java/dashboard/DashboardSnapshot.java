/*
 * One node's status plus an alarm list; DashboardService answers both from local sources.
 */
package dashboard;

import alarm.Alarm;
import dashboard.model.NodeStatus;

import java.util.List;

public interface DashboardSnapshot {

    NodeStatus getNodeStatus();

    List<Alarm> getAlarms2();
}
