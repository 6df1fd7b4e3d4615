package dashboard;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import config.ConfigReader;
import app.event.CountingEventBus;
import app.periodic.PeriodicTask;
import alarm.Alarm;
import dashboard.model.NodeStatus;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds dashboard state shared with the updater: merged alarms, the alarms collected in the
 * current run, and node statuses keyed by node ID.
 */
@LazySingleton
public abstract class DashboardDataHolder extends PeriodicTask implements DashboardDataSource {

    final ArrayList<Alarm> alarms;
    final Map<String, NodeStatus> nodeStatuses;
    ArrayList<Alarm> activeAlarms;

    DashboardDataHolder(ListeningScheduledExecutorService executor, ConfigReader reader, CountingEventBus eventBus) {
        super(executor, reader);
        this.alarms = new ArrayList<>();
        this.activeAlarms = new ArrayList<>();
        // A TreeMap keeps node statuses ordered by node ID.
        this.nodeStatuses = new TreeMap<>();
        eventBus.register(this);
    }

    @Override
    public ImmutableMap<String, NodeStatus> getNodeStatuses() {
        // Returns a copy, so later updates do not show up in it.
        return ImmutableMap.copyOf(nodeStatuses);
    }

    @Override
    public ImmutableList<Alarm> getAlarms() {
        // Returns the alarms collected in the latest run, not the merged list.
        return ImmutableList.copyOf(activeAlarms);
    }
}
