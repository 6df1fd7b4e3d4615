/*
 * Renders the Dropped Messages page. A stacked per-reason chart and a reason pie chart sit side by
 * side above tables from DroppedMessageTablesLayout, with a loading area shown until the first
 * data refresh. buildContent checks the user's access, assembles the page on the background
 * executor and returns the root layout through a future. The view registers with the component
 * registry and the counting event bus, refreshes on SingletonEventTwo events, and reloads the page
 * on a ValueWithFlag event with the flag false and the analysis feature as its dependency.
 * Refreshes and reloads hold the Vaadin session lock and push changes to the browser.
 */
package app.ui.droppedmessages;

import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.brabevex.DroppedMessageSeries;
import app.event.ComponentEventBus;
import app.event.CountingEventBus;
import app.event.SingletonEventTwo;
import app.event.ValueWithFlag;
import app.executor.BackgroundExecutor;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;
import app.packet.HelpButton;
import app.service.DroppedMessageService;
import app.service.MetricsProvider;
import app.view.BaseView;

import annotation.NotNull2;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import controlcenter.auth.PermissionChecks;

import license.Feature;

import java.util.Map;

import javax.inject.Inject;

public class DroppedMessagesView extends BaseView {
    public static final int DEFAULT_ROWS = 5;
    public static final String TITLE = "Dropped Messages";
    public static final Resource ICON = FontAwesome.CARET_RIGHT;
    public static final String VIEW_ID = "DroppedMessages";
    private static final String HEADER_TEXT = "Dropped Messages";
    private static final String TITLE_STYLE = "hmq-title";
    /**
     * Built in buildContent and null until then; refreshView treats null as "not ready yet".
     */
    private DroppedMessageTablesLayout statsPanel;
    private final ListeningExecutorService executor2;
    private final ControlCenterService2 securityConfig;
    private final ReasonPieChart reasonChart;
    private final StackedReasonChart stackedChart;
    private final DroppedMessageService metrics;
    private final CountingEventBus eventBus;
    private final ComponentEventBus viewRegistry;
    private CssLayout rootLayout;
    private VerticalLayout contentLayout;
    private HorizontalLayout chartsLayout;
    private HorizontalLayout reasonsLayout;
    private VerticalLayout loadingLayout;
    private ProgressBar loadingBar;
    private HorizontalLayout loadingInfoLayout;
    /**
     * Cleared after the first refresh that has data, so the client tables are refreshed only once.
     */
    private boolean firstRender = true;
    /**
     * Set from getUI() on the background thread in buildContent; refreshView and onAnalysisDone
     * use it to reach the session they lock.
     */
    private UI ui;

    @Inject
    DroppedMessagesView(
        final HeaderBar headerBar,
        final ContentLoader contentLoader,
        final ComponentEventBus viewRegistry,
        @BackgroundExecutor final ListeningExecutorService executor,
        final StackedReasonChart chart,
        final ControlCenterService2 securityConfig,
        final ReasonPieChart reasonChart,
        final MetricsProvider metricsProvider,
        final CountingEventBus eventBus) {
        super(headerBar, contentLoader, executor);
        this.executor2 = executor;
        this.stackedChart = chart;
        this.securityConfig = securityConfig;
        this.reasonChart = reasonChart;
        this.metrics = metricsProvider.getDroppedMessageService();
        this.viewRegistry = viewRegistry;
        this.eventBus = eventBus;
    }

    @Override
    public ListenableFuture<Component> buildContent() {
        // Completed from the executor thread, with the root layout on success or on denied access,
        // or with the exception if building throws.
        final SettableFuture<Component> future = SettableFuture.create();
        executor2.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    rootLayout = createRootLayout();
                    contentLayout = new CompactVerticalLayout();
                    contentLayout.setId("hmq-content");
                    contentLayout.setVisible(false);
                    ui = getUI();
                    // Registration comes before the access check, so a denied view also receives
                    // refresh events, which refreshView's null guard then ignores because
                    // statsPanel is never built.
                    viewRegistry.registerComponent(DroppedMessagesView.this);
                    eventBus.register(DroppedMessagesView.this);
                    final String principal = getUsername(ui);
                    // On denied access, navigation to the Error view runs under the session lock
                    // because this code runs off the request thread; the future still completes
                    // with the empty root layout.
                    if (!PermissionChecks.hasDroppedMessagesAccess(securityConfig, principal)) {
                        final VaadinSession session = ui.getSession();
                        session.lock();
                        try {
                            ui.getNavigator().navigateTo("Error");
                            future.set(rootLayout);
                        } finally {
                            session.unlock();
                        }
                        return;
                    }
                    // Chart setup, the stats panel and the ui field must all be in place before
                    // refreshView, which returns early while ui or statsPanel is null.
                    stackedChart.bindUi(ui);
                    reasonChart.applyLocale(ui.getPage().getWebBrowser().getLocale());
                    buildCharts();
                    createStatsPanel(PermissionChecks.hasClientDetailAccess(securityConfig, principal));
                    refreshView();
                    // contentLayout is still hidden at this point; refreshView makes it visible
                    // and hides the loading area.
                    rootLayout.addComponents(contentLayout);
                    rootLayout.setId(VIEW_ID);
                    future.set(rootLayout);
                } catch (final Exception e1) {
                    future.setException(e1);
                }
            }
        });
        return future;
    }

    @Override
    public void detach() {
        // Leaving both the registry and the bus stops events from reaching a view that has been
        // removed.
        viewRegistry.unregisterComponent(this);
        eventBus.unregister(this);
        super.detach();
    }

    @Subscribe
    public void onRefreshEvent(final SingletonEventTwo event) {
        // A refresh arriving after detach unregisters the view from the bus and skips the refresh.
        if (!isAttached()) {
            eventBus.unregister(this);
            return;
        }
        refreshView();
    }

    @Subscribe
    public void onAnalysisDone(final ValueWithFlag event) {
        if (!isAttached()) {
            return;
        }
        // Only an event with the flag false and the analysis feature as its dependency triggers a
        // reload; a null session also ends the handler without action.
        if (event.isFlag()) {
            return;
        }
        if (event.getDependency() != Feature.CONTROL_CENTER_ANALYSIS) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            // The whole page is reloaded and the reload is pushed, since this handler runs outside
            // a browser request.
            ui.getPage().reload();
            ui.push();
        } finally {
            session.unlock();
        }
    }

    private void refreshView() {
        // Events that arrive before buildContent has set ui and statsPanel are ignored.
        if (ui == null || statsPanel == null) {
            return;
        }
        // Metrics are fetched before the session lock is taken, so the fetch itself runs without
        // holding the lock.
        final ImmutableMap<String, DroppedMessageSeries> metric = metrics.getDroppedMessages();
        final VaadinSession session = ui.getSession();
        session.lock();
        try {
            updateCharts(metric);
            // Emptiness is checked after updateCharts, so it reflects the data just passed to the
            // pie chart.
            final boolean empty = reasonChart.isEmpty();
            // Relies on createFooter having built loadingLayout beforehand.
            loadingLayout.setVisible(false);
            contentLayout.setVisible(true);
            if (!empty) {
                // The client tables are refreshed only on the first refresh that has data; later
                // refreshes update just the charts.
                if (firstRender) {
                    statsPanel.refreshClients();
                    firstRender = false;
                }
                reasonChart.setVisible(true);
                reasonsLayout.setVisible(true);
            } else {
                // With no data, the pie chart and its title row are hidden, while the stacked
                // chart stays visible.
                reasonChart.setVisible(false);
                reasonsLayout.setVisible(false);
            }
            ui.push();
        } finally {
            session.unlock();
        }
    }

    private void buildCharts() {
        chartsLayout = new CompactHorizontalLayout();
        chartsLayout.setSizeFull();
        chartsLayout.setMargin(true);
        chartsLayout.setSpacing(true);
        final VerticalLayout stacked = new CompactVerticalLayout();
        final VerticalLayout reasons = new CompactVerticalLayout();
        final HorizontalLayout titleStacked = new CompactHorizontalLayout();
        reasonsLayout = new CompactHorizontalLayout();
        titleStacked.setStyleName("hmq-sub-title");
        titleStacked.addStyleName("hmq-chart-title");
        reasonsLayout.setStyleName("hmq-sub-title");
        reasonsLayout.addStyleName("hmq-chart-title");
        final Label titleStackedLabel = new Label("Dropped Messages per Reason (stacked)");
        final Label titleReasonsLabel = new Label("Dropped Message Reasons");
        // Both help buttons are built with the ui field, so buildCharts has to run after ui is
        // set.
        final HelpButton droppedInfoPanel = createDroppedInfoPanel();
        final HelpButton reasonInfoPanel = createReasonInfoPanel();
        titleStacked.addComponents(titleStackedLabel, droppedInfoPanel);
        reasonsLayout.addComponents(titleReasonsLabel, reasonInfoPanel);
        stacked.addComponents(titleStacked, stackedChart);
        reasons.addComponents(reasonsLayout, reasonChart);
        chartsLayout.addComponents(stacked, reasons);
        // The stacked column takes the expand ratio, while the pie column gets a fixed width of
        // 450 pixels.
        chartsLayout.setExpandRatio(stacked, 0.65f);
        reasons.setWidth(450f, Sizeable.Unit.PIXELS);
        contentLayout.addComponent(chartsLayout);
    }

    private HelpButton createReasonInfoPanel() {
        final HelpButton helpButton = new HelpButton("Dropped Message Reasons", ui);
        final String text1 = "Shows the total number of dropped messages per reason and the percentage.";
        final String text2 = "To select or deselect a reason, click the name of the reason.";
        helpButton.addTextLines(text1, text2);
        return helpButton;
    }

    private HelpButton createDroppedInfoPanel() {
        final HelpButton infoButton = new HelpButton("Dropped Messages", ui);
        final String text1 = "Shows the number of messages that were dropped per reason in the previous hour.";
        final String text2 = "To select or deselect a reason, click the name of the reason.";
        final String text3 = "Measurement data is added to the chart every 10 seconds.";
        infoButton.addTextLines(text1, text2, text3);
        return infoButton;
    }

    private void createStatsPanel(final boolean clientDetailsEnabled) {
        // clientDetailsEnabled comes from the principal's client-detail permission and is passed
        // on to the tables.
        statsPanel = new DroppedMessageTablesLayout(metrics, getUI(), clientDetailsEnabled);
        contentLayout.addComponent(statsPanel);
    }

    private void updateCharts(@NotNull2 final Map<String, DroppedMessageSeries> metric) {
        stackedChart.update(metric);
        reasonChart.update(metric);
    }

    @Override
    public String getHeading() {
        return HEADER_TEXT;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewId() {
        return VIEW_ID;
    }

    @Override
    public String getLayoutId() {
        return VIEW_ID;
    }

    @Override
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    @Override
    public VerticalLayout createHeader() {
        // Returns the loading area that createFooter builds, so it is null unless createFooter ran
        // first; both methods hand out the same layout object.
        return loadingLayout;
    }

    @Override
    public VerticalLayout createFooter() {
        // Builds and stores loadingLayout, which createHeader and refreshView reuse; it starts
        // visible with an indeterminate progress bar until the first refresh hides it.
        loadingLayout = new CompactVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);
        loadingBar = new ProgressBar();
        loadingBar.setStyleName("hmq-loading-progress");
        loadingBar.setEnabled(false);
        loadingBar.setIndeterminate(true);
        loadingInfoLayout = new CompactHorizontalLayout();
        loadingInfoLayout.setStyleName("hmq-loading-refresh-info");
        final Label label1 = new Label("Refreshing Dropped Message Data....");
        loadingInfoLayout.addComponent(label1);
        final Label label2 = new Label(
                "Depending on the number of cluster nodes this can take a few seconds.");
        label2.setStyleName("hmq-loading-take-time-info");
        loadingLayout.addComponents(loadingBar, loadingInfoLayout, label2);
        return loadingLayout;
    }
}
