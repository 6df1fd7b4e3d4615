/*
 * Builds the dashboard from DashboardDataSource and keeps it current. fill creates the licence
 * panel, the node statistics and the alarm list, then registers the view on the CountingEventBus.
 * Each SingletonEventOne posted there makes onDashboardUpdated refresh all three under the session
 * lock and push them to the browser. The registered flag keeps registration and unregistration
 * paired across fill, detach and the event handler. enter stores the node named in the URL so the
 * statistics open on that node's tab.
 */
package app.dashboard2;

import alarm.Alarm;
import annotation.NotNull2;
import app.controlcenter.ContentLoader;
import app.controlcenter.UiUtils;
import app.controlcenter2.ControlCenterService2;
import app.event.CountingEventBus;
import app.event.SingletonEventOne;
import app.executor.BackgroundExecutor;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;
import app.view.FrameView;
import config.ClusterConfiguration;
import dashboard.DashboardDataSource;
import dashboard.model.NodeStatus;
import statistics.NodeStats;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The dashboard page: the licence panel, the statistics of each cluster node and the alarms, shown
 * again each time the dashboard service has collected them. {@code Dashboard/<node>} opens the tab
 * of that node.
 */
public class HomeViewImpl extends FrameView implements HomeView {

    public static final String VIEW_NAME = "Dashboard";

    private final DashboardDataSource dashboard;
    private final CountingEventBus eventBus;
    private final String nodeId;
    /**
     * True while the view is on the bus. compareAndSet lets fill register only once however often
     * it runs. It also lets detach and onDashboardUpdated, which run on different threads,
     * unregister just once, since Guava's EventBus rejects unregistering a listener that is not
     * registered.
     */
    private final AtomicBoolean registered = new AtomicBoolean();
    /**
     * Handed to NodeStatisticsLayout to pick the node tab; empty when the URL names no node.
     */
    private String selectedNodeId = "";
    /**
     * Set by fill; the event handler uses it to reach the session from the bus thread.
     */
    private UI ui;
    private LicenseInfoLayout licenseInfo;
    private NodeStatisticsLayout nodeStatistics;
    private VerticalLayout alarmList;

    @Inject
    HomeViewImpl(@NotNull2 final HeaderBar headerBar,
                 @NotNull2 final ContentLoader contentLoader,
                 @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                 @NotNull2 final ControlCenterService2 controlCenterService,
                 @NotNull2 final DashboardDataSource dashboard,
                 @NotNull2 final CountingEventBus eventBus,
                 @NotNull2 final ClusterConfiguration clusterConfiguration) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, VIEW_NAME);
        this.dashboard = dashboard;
        this.eventBus = eventBus;
        this.nodeId = clusterConfiguration.getNodeId();
    }

    /**
     * Every user that is logged in may open the dashboard.
     */
    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        return true;
    }

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        // The node after the slash of Dashboard/<node>; empty for the dashboard alone.
        selectedNodeId = event.getParameters();
        super.enter(event);
    }

    @Override
    protected void fill(@NotNull2 final VerticalLayout content) {
        ui = getUI();
        // The licence panel's core count comes from the same stats map the node panel shows, so
        // both reflect one reading.
        final Map<String, NodeStats> stats = stats(dashboard.getNodeStatuses());
        licenseInfo = new LicenseInfoLayout(dashboard.getConfig(), ui, dashboard.getClientCount(), cores(stats));
        nodeStatistics = new NodeStatisticsLayout(stats, nodeId, selectedNodeId, ui);
        alarmList = new CompactVerticalLayout();
        alarmList.setStyleName("hmq-dashboard-alarms");
        alarmList.setMargin(true);
        showAlarms(dashboard.getAlarms());
        content.addComponents(licenseInfo, nodeStatistics, alarmList);
        // Registered only after the components exist, because an event arriving earlier would find
        // them unset.
        if (registered.compareAndSet(false, true)) {
            eventBus.register(this);
        }
    }

    @Override
    public void detach() {
        if (registered.compareAndSet(true, false)) {
            eventBus.unregister(this);
        }
        super.detach();
    }

    /**
     * The dashboard service has collected the data of every node.
     */
    @Subscribe
    public void onDashboardUpdated(final SingletonEventOne event) {
        // Runs on the thread that posts to the bus, not on a UI request thread, so the session is
        // locked by hand below.
        final VaadinSession session = ui.getSession();
        if (session == null || !isAttached()) {
            // The page is gone: the bus stops calling it.
            if (registered.compareAndSet(true, false)) {
                eventBus.unregister(this);
            }
            return;
        }
        // Read before taking the lock, so the session is not held while the data is copied.
        final Map<String, NodeStats> stats = stats(dashboard.getNodeStatuses());
        final List<Alarm> alarms = dashboard.getAlarms();
        final int clients = dashboard.getClientCount();
        session.lock();
        try {
            licenseInfo.updateLicense(dashboard.getConfig(), clients, cores(stats));
            nodeStatistics.updateNodes(stats);
            showAlarms(alarms);
            // Pushed only while the UI is attached; the changes then reach the browser at once
            // instead of with its next request.
            if (ui.isAttached()) {
                ui.push();
            }
        } finally {
            session.unlock();
        }
    }

    private void showAlarms(final List<Alarm> alarms) {
        // The list is rebuilt from scratch each time, with the title added first.
        alarmList.removeAllComponents();
        final Label title = new Label("Alarms");
        title.setStyleName("hmq-sub-title");
        alarmList.addComponent(title);
        if (alarms.isEmpty()) {
            alarmList.addComponent(new Label("No alarms"));
        }
        for (final Alarm alarm : alarms) {
            final HorizontalLayout row = new CompactHorizontalLayout();
            row.setSpacing(true);
            // Each row's style follows its alarm level in lower case; a level named WARN gives
            // hmq-alarm-warn.
            row.setStyleName("hmq-alarm-" + alarm.getLevel().name().toLowerCase());
            // The message uses ContentMode.HTML, so its markup is rendered rather than shown as
            // text.
            row.addComponents(new Label(UiUtils.formatTimestamp(alarm.getTimestamp())), new Label(alarm.getLevel().name()),
                    new Label(alarm.getMessage(), ContentMode.HTML));
            alarmList.addComponent(row);
        }
    }

    private static Map<String, NodeStats> stats(final Map<String, NodeStatus> statuses) {
        // A LinkedHashMap keeps the nodes in the order the status map iterates them.
        final Map<String, NodeStats> stats = new LinkedHashMap<>();
        statuses.forEach((node, status) -> stats.put(node, status.getStats()));
        return stats;
    }

    /**
     * @return the CPU cores of all nodes, which a CPU-limited licence counts.
     */
    private static int cores(final Map<String, NodeStats> stats) {
        // Sums getCount over all nodes; nodes with 4 and 8 give 12, and no nodes give 0.
        return stats.values().stream().mapToInt(NodeStats::getCount).sum();
    }
}
