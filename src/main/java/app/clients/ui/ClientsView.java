/*
 * Control Center view that browses a cluster-wide snapshot of MQTT sessions. buildContent runs on
 * the executor: it checks basic access, sends denied users to the "Error" view, and otherwise
 * builds the help panel and top panel and starts the first snapshot load. refreshSnapshot hides
 * the top panel while Pagination reloads asynchronously, then restores it or rearranges the view
 * with the pagination, legend and snapshot age. Component changes made from executor threads are
 * done under the VaadinSession lock and followed by ui.push. Fields built in createTopPanel and
 * createFooter (contentWrapper, loadingLayout, loadingProgress, refreshInfoLayout) are used by
 * later methods, so those builders must run before any refresh or its callbacks.
 */
package app.clients.ui;

import annotation.NotNull2;
import annotation.Nullable2;
import app.controlcenter.ContentLoader;
import app.controlcenter.UiUtils;
import app.controlcenter2.ControlCenterService2;
import app.executor.BackgroundExecutor;
import app.executor.BackgroundExecutorQualifier;
import app.layout.CompactHorizontalLayout;
import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;
import app.packet.HelpButton;
import app.packet.Pagination;
import app.packet.SnapshotTimestampLabel;
import app.view.BaseView;
import stats.ConnectionStats;
import config.ConfigReader;
import app.icons.ClientIcons;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import controlcenter.auth.PermissionChecks;
import controlcenter.listener.client.SnapshotRefreshClickListener;
import java.io.File;
import java.time.LocalDateTime;
import javax.inject.Inject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The view class for browsing MQTT sessions.
 */
public class ClientsView extends BaseView {

    private static final Logger log = LoggerFactory.getLogger(ClientsView.class);
    // Control Center View Metadata
    public static final String MENU_TITLE = "Clients";
    public static final Resource ICON = ClientIcons.CLIENTS;
    public static final String MENU_ENTRY_ID = "clients-menu-entry";
    /**
     * Position of the Clients entry in the Control Center menu.
     */
    public static final int MENU_ORDER = 2;
    public static final String VIEW_NAME = "Clients";
    /**
     * backgroundExecutor runs the refresh click listener and the reload callback in
     * refreshSnapshot. executor runs buildContent and the callback on its result.
     */
    private final ListeningExecutorService backgroundExecutor;
    final ListeningExecutorService executor;
    final ControlCenterService2 securityContext;
    private static final String SECTION_TITLE = "Clients";
    private static final String TITLE_STYLE = "hmq-title";
    private final Pagination sessionPager;
    private final Label snapshotLabel;
    /**
     * Read from configuration in createTopPanel and only exposed through getMinDiskSpace. It stays
     * zero until that method has run.
     */
    private long minDiskSpace;
    private File tempDataFolder;
    CssLayout contentRoot;
    VerticalLayout contentLayout;
    private VerticalLayout loadingLayout;
    private ProgressBar loadingProgress;
    private HorizontalLayout refreshInfoLayout;
    private CssLayout contentWrapper;
    private HorizontalLayout snapshotInfoLayout;
    private HorizontalLayout legendLayout;
    private HelpButton helpPanel;
    private Button refreshButton;
    private Label refreshInfoLabel;
    private Label diskSpaceWarning;
    private final ConnectionStats dataService;
    private final ConfigReader config;
    /**
     * Captured in buildContent and still null before then. Every callback checks it before locking
     * a session or pushing.
     */
    UI ui;

    @Inject
    protected ClientsView(final HeaderBar header, final ContentLoader contentLoader,
                          @BackgroundExecutorQualifier final ListeningExecutorService backgroundExecutor,
                          @BackgroundExecutor final ListeningExecutorService executor,
                          final ControlCenterService2 securityContext,
                          final Pagination sessionPager,
                          final SnapshotTimestampLabel snapshotLabel,
                          final ConnectionStats dataService,
                          final ConfigReader config) {

        super(header, contentLoader, executor);
        this.backgroundExecutor = backgroundExecutor;
        this.executor = executor;
        this.securityContext = securityContext;
        this.sessionPager = sessionPager;
        this.snapshotLabel = snapshotLabel;
        this.dataService = dataService;
        this.config = config;
    }


    @Override
    public ListenableFuture<Component> buildContent() {
        // Completed with the root layout as soon as the layout is assembled, without waiting for
        // the snapshot load started below.
        final SettableFuture<Component> f = SettableFuture.create();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                contentRoot = createRootLayout();
                contentLayout = new CompactVerticalLayout();
                contentLayout.setSpacing(true);
                contentLayout.setMargin(true);
                contentLayout.setId("hmq-content");
                // getUI can return null when the view is not attached. The null is kept here and
                // the checks below handle it.
                ClientsView.this.ui = ClientsView.this.getUI();
                if (!PermissionChecks.hasBasicAccess(securityContext, getUsername(ui))) {
                    VaadinSession session = ClientsView.this.ui != null ? ClientsView.this.ui.getSession() : null;
                    // Without a session, navigation cannot be done under a lock, so a denied user
                    // just gets the empty root layout.
                    if (session == null) {
                        f.set(contentRoot);
                        return;
                    }
                    // Navigating changes UI state from a non-request thread, so the session lock
                    // is held around it and the future is completed inside.
                    session.lock();
                    try {
                        ClientsView.this.ui.getNavigator().navigateTo("Error");
                        f.set(contentRoot);
                    } finally {
                        session.unlock();
                    }
                    return;
                }
                // Must come before createTopPanel, which puts helpPanel into the snapshot info
                // row.
                initHelpPanel();
                contentRoot.addComponent(contentLayout);
                contentLayout.addComponent(createTopPanel());
                // The first load runs with sync true. Its callback is queued after the one inside
                // refreshSnapshot, because that inner future is only set after the UI has been
                // updated.
                Futures.addCallback(refreshSnapshot(true),
                        new FutureCallback<Void>() {
                            @Override
                            public void onSuccess(@Nullable2 final Void result) {
                                // On success the components have already been changed by
                                // refreshSnapshot's callback, so only a push is needed to send
                                // them to the browser.
                                if (ui != null && getSession() != null) {
                                    getSession().lock();
                                    try {
                                        ui.push();
                                    } finally {
                                        getSession().unlock();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(final Throwable t) {
                                log.error("Could not load the client snapshot", t);
                                if (ui != null && getSession() != null) {
                                    getSession().lock();
                                    try {
                                        // Undoes what refreshSnapshot did before loading: shows
                                        // the top panel again at index 0 and hides the loading
                                        // indicator.
                                        contentWrapper.getComponent(0).setVisible(true);
                                        loadingLayout.setVisible(false);
                                        ui.push();
                                    } finally {
                                        getSession().unlock();
                                    }
                                }
                                f.setException(t);
                            }
                        }, executor);
                f.set(contentRoot);
            }
        });
        return f;
    }

    /**
     * Creates the legend for the client list.
     *
     * @return the legend
     */
    private HorizontalLayout createLegend() {
        // The legend is stored in a field so a later load can remove the previous one. It starts
        // hidden until onSnapshotLoaded shows it.
        legendLayout = new CompactHorizontalLayout();
        legendLayout.setStyleName("hmq-legend");
        final Label connectedLabel = new Label();
        connectedLabel.setStyleName("hmq-connected");
        final Label connectedText = new Label("Client is Connected");

        final Label notConnectedLabel = new Label();
        notConnectedLabel.setStyleName("hmq-not-connected");
        final Label notConnectedText = new Label("Client is not Connected");
        legendLayout.addComponents(connectedLabel, connectedText, notConnectedLabel, notConnectedText);
        legendLayout.setVisible(false);
        return legendLayout;
    }

    /**
     * Creates the help panel.
     */
    final void initHelpPanel() {

        // Uses the UI captured in buildContent, so it must be called after that assignment.
        helpPanel = new HelpButton(SECTION_TITLE, ui);
        final String text0 =
                "Shows a cluster-wide snapshot of all available MQTT sessions at the moment the snapshot is taken. "
                        + "Use this cluster-wide view to sort, filter, and navigate all available MQTT sessions "
                        + "efficiently.";
        final String text1 = "To take a new snapshot, click <b>Refresh Snapshot</b>";
        final String text2 =
                "Based on the number of MQTT sessions that are available in your cluster, snapshot "
                        + "processing time varies.";
        helpPanel.addTextLines(text0, text1, text2);
    }


    /**
     * Creates the top panel with the snapshot information and the refresh button.
     *
     * @return top panel with the snapshot information and the refresh button
     */
    @NotNull2 final CssLayout createTopPanel() {
        // Index 0 of contentWrapper always holds the current top panel. refreshSnapshot and the
        // failure callbacks toggle getComponent(0), so this wrapper must not stay empty.
        contentWrapper = new CssLayout();
        contentWrapper.setSizeFull();
        final VerticalLayout wrapper = new CompactVerticalLayout();
        wrapper.setStyleName("hmq-content-client-top-vertical");
        wrapper.setSpacing(true);
        wrapper.setMargin(false);

        // Disk space warning
        minDiskSpace = config.getLong("control-center.clients.persistence.min.disk.space");

        tempDataFolder = dataService.getDataFolder();
        diskSpaceWarning = new Label("Not enough disk space available to store temporary data about client information!");
        refreshInfoLabel = new Label("To view the available MQTT sessions, please refresh the snapshot");
        refreshInfoLabel.setStyleName("hmq-clients-refresh-info");
        refreshInfoLabel.setSizeUndefined();
        refreshButton = new Button(" Refresh Snapshot");
        refreshButton.setIcon(FontAwesome.REFRESH);
        refreshButton.setStyleName("hmq-clients-refresh-button");
        // The listener receives this view and the background executor, so refreshes triggered by
        // clicks run there and not on the request thread.
        refreshButton.addClickListener(new SnapshotRefreshClickListener(this, backgroundExecutor));
        sessionPager.setRefreshButton(refreshButton);
        snapshotInfoLayout = new CompactHorizontalLayout();
        snapshotInfoLayout.setStyleName("hmq-clients-snapshot-info");
        snapshotInfoLayout.setSpacing(false);
        snapshotInfoLayout.setMargin(false);
        // The snapshot label comes first so the help button follows it in the info row.
        snapshotInfoLayout.addComponent(snapshotLabel);
        snapshotInfoLayout.addComponent(helpPanel);
        wrapper.addComponent(snapshotInfoLayout);
        wrapper.addComponent(refreshInfoLabel);
        wrapper.addComponent(refreshButton);
        contentWrapper.addComponent(wrapper);

        return contentWrapper;
    }

    /**
     * Rearranges the top panel into a horizontal layout once a snapshot is shown.
     */
    public void showSnapshotLayout() {

        final HorizontalLayout wrapper = new CompactHorizontalLayout();
        wrapper.setMargin(false);
        wrapper.setSpacing(false);
        wrapper.setStyleName("hmq-content-client-top-horizontal");

        // The info label is hidden but still added, so the wrapper keeps the same children as the
        // vertical version.
        refreshInfoLabel.setVisible(false);
        // A Vaadin component has only one parent, so adding helpPanel here pulls it back into the
        // snapshot row even after addHelpToRefreshInfo moved it into the loading area.
        snapshotInfoLayout.addComponent(helpPanel);
        wrapper.addComponent(snapshotInfoLayout);
        wrapper.addComponent(refreshInfoLabel);
        wrapper.addComponent(refreshButton);

        // The horizontal wrapper replaces the vertical one, keeping exactly one child at index 0
        // for the visibility toggling elsewhere.
        contentWrapper.removeAllComponents();
        contentWrapper.addComponent(wrapper);
    }

    public void addHelpToRefreshInfo() {
        // Moves the help button into the loading row built by createFooter. Calling this before
        // createFooter has run fails because refreshInfoLayout is still null.
        refreshInfoLayout.addComponent(helpPanel);
    }

    /**
     * Refreshes the MQTT session snapshot.
     */
    public ListenableFuture<Void> refreshSnapshot(boolean sync) {
        final SettableFuture<Void> f = SettableFuture.create();
        // Hides the top panel while loading. Every outcome that finishes the load must make it
        // visible again or replace it.
        contentWrapper.getComponent(0).setVisible(false);
        // A result of false restores the old top panel and hides the loading area. True or null
        // goes on to rebuild the snapshot layout.
        ListenableFuture<Boolean> hasChanges = sessionPager.reloadAsync(sync);
        Futures.addCallback(hasChanges, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(@Nullable2 Boolean result) {
                // Without a UI or session the components are changed without a lock. Otherwise the
                // lock is held for every change and released in the finally block.
                final VaadinSession session = ui != null ? ui.getSession() : null;
                if (session != null) {
                    session.lock();
                }
                try {
                    if (result != null && !result) {
                        contentWrapper.getComponent(0).setVisible(true);
                        loadingLayout.setVisible(false);
                    } else {
                        onSnapshotLoaded();
                    }
                } finally {
                    if (session != null) {
                        session.unlock();
                    }
                }
                // Set only after the lock is released, so callbacks on this future can take the
                // lock themselves without waiting on this thread.
                f.set(null);
            }

            @Override
            public void onFailure(Throwable t) {
                // Only forwards the error. Restoring the hidden top panel is left to the caller,
                // as buildContent does for the first load.
                f.setException(t);
            }
        }, backgroundExecutor);
        return f;
    }

    private void onSnapshotLoaded() {
        configurePagination();

        // Without a last-updated time, now is used, so the label reports an age of about zero.
        final String timeAgo = UiUtils.formatTimeAgo((sessionPager.getLastUpdated() != null) ?
                sessionPager.getLastUpdated() : LocalDateTime.now());
        snapshotLabel.setValue("Snapshot of all available MQTT sessions <font>" + timeAgo + "</font> ago.");
        snapshotLabel.setVisible(true);

        // Removes the legend from an earlier load so repeated refreshes do not stack legends.
        if (legendLayout != null) {
            contentLayout.removeComponent(legendLayout);
        }
        contentLayout.addComponent(createLegend());
        legendLayout.setVisible(true);

        showSnapshotLayout();
        // Hides the loading area once the snapshot is shown and disables the progress bar. The
        // push below follows only while the UI is still attached.
        loadingProgress.setEnabled(false);
        loadingLayout.setVisible(false);
        contentLayout.setVisible(true);
        if (ui != null && ui.isAttached()) {
            ui.push();
        }
    }

    private void configurePagination() {
        // Sort direction, sort field, context and container are set before refreshClients and
        // initialize, which then work from these settings.
        sessionPager.setSortDirection(SortDirection.ASCENDING);
        sessionPager.setSortField("Client ID");
        sessionPager.setSessionContext(this);
        sessionPager.setContainer(contentLayout);
        sessionPager.refreshClients(true);
        sessionPager.initialize();
        sessionPager.setStyleName("hmq-pagination");
        sessionPager.setSpacing(false);

        // Page controls are only added when there is more than one page. The page info label is
        // always added.
        if (sessionPager.getPageCount() > 1) {
            contentLayout.addComponent(sessionPager);
        }

        contentLayout.addComponent(sessionPager.getPageInfoLabel());
        // The per-page selector is hidden for small lists: 9 sessions hide it, and 10 or more show
        // it.
        if (sessionPager.getTotalItems() < 10) {
            sessionPager.getPerPageDropdown().setVisible(false);
        } else {
            sessionPager.getPerPageDropdown().setVisible(true);
        }
    }

    /**
     * Returns the heading displayed above the main content.
     *
     * @return the heading displayed above the main content
     */
    @Override
    public String getHeading() {
        return SECTION_TITLE;
    }

    /**
     * Returns the CSS style of the view's title.
     *
     * @return the CSS style of the view's title
     */
    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    /**
     * Returns the subview's view id.
     *
     * @return the subview's view id
     */
    @Override
    public String getViewId() {
        return VIEW_NAME;
    }

    /**
     * Returns the subview's layout id.
     *
     * @return the subview's layout id
     */
    @Override
    public String getLayoutId() {
        return VIEW_NAME;
    }

    /**
     * Returns the layout containing the main section's content.
     *
     * @return the layout containing the main section's content
     */
    @Override
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    public Pagination getSessionPager() {
        return sessionPager;
    }

    public Label getSnapshotLabel() {
        return snapshotLabel;
    }

    public long getMinDiskSpace() {
        return minDiskSpace;
    }

    public File getTempDataFolder() {
        return tempDataFolder;
    }

    public Label getDiskSpaceWarning() {
        return diskSpaceWarning;
    }

    @Override
    public VerticalLayout createFooter() {
        // Built visible with an indeterminate but disabled progress bar. onSnapshotLoaded and the
        // failure paths later hide it.
        loadingLayout = new CompactVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        loadingProgress = new ProgressBar();
        loadingProgress.setStyleName("hmq-loading-progress");
        loadingProgress.setEnabled(false);
        loadingProgress.setIndeterminate(true);

        refreshInfoLayout = new CompactHorizontalLayout();
        refreshInfoLayout.setStyleName("hmq-loading-refresh-info");
        final Label rotatingRefreshIconLabel = new Label("Refreshing Client Snapshot ....");
        refreshInfoLayout.addComponent(rotatingRefreshIconLabel);
        final Label takeTimeInfoLabel = new Label("Depending on the number of available sessions this can take a " +
                "few minutes.");
        takeTimeInfoLabel.setStyleName("hmq-loading-take-time-info");
        loadingLayout.addComponents(loadingProgress, refreshInfoLayout, takeTimeInfoLabel);
        return loadingLayout;
    }

    @Override
    public VerticalLayout createHeader() {
        // Returns the loading layout that createFooter stored, which is null if createFooter has
        // not run yet.
        return loadingLayout;
    }

    public ProgressBar getLoadingProgress() {
        return loadingProgress;
    }
}
