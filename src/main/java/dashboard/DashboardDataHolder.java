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

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds dashboard state shared with the updater: merged alarms, the alarms collected in the
 * current run, and node statuses keyed by node ID. The updater writes them from the threads of
 * the responses while the UI reads them, so they are thread-safe.
 */
@LazySingleton
public abstract class DashboardDataHolder extends PeriodicTask implements DashboardDataSource {

    final CopyOnWriteArrayList<Alarm> alarms;
    final Map<String, NodeStatus> nodeStatuses;
    final CopyOnWriteArrayList<Alarm> activeAlarms;

    DashboardDataHolder(ListeningScheduledExecutorService executor, ConfigReader reader, CountingEventBus eventBus) {
        super(executor, reader);
        this.alarms = new CopyOnWriteArrayList<>();
        this.activeAlarms = new CopyOnWriteArrayList<>();
        // A sorted map keeps node statuses ordered by node ID.
        this.nodeStatuses = new ConcurrentSkipListMap<>();
        eventBus.register(this);
    }

    @Override
    public ImmutableMap<String, NodeStatus> getNodeStatuses() {
        // Returns a copy, so later updates do not show up in it.
        return ImmutableMap.copyOf(nodeStatuses);
    }

    @Override
    public ImmutableList<Alarm> getAlarms() {
        // Returns the merged list, with the limit alarms.
        return ImmutableList.copyOf(alarms);
    }
}
