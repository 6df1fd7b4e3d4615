/*
 * Builds and holds the control center's navigation table: built-in menu entries, sub-menus, hidden
 * views and views added by extensions, all looked up by URL. The constructor fills the built-in
 * entries once and registers a listener on ExtensionConfig that flips the enabled flags of the
 * feature-gated items and posts one ValueWithFlag event per feature on the CountingEventBus.
 * findViewClass walks these collections in a fixed order and returns the first matching view
 * class. A match that is disabled returns EnterpriseOnlyView, and no match returns ErrorView.
 */
package app.controlcenter;

import annotation.NotNull;

import app.alerts.AlertsView;
import app.clients.ui.ClientDetailView;
import app.clients.ui.ClientsView;
import app.connections.ConnectionsView;
import app.connections.TraceDetailsView;
import app.controlcenter2.ControlCenterView;
import app.dashboard2.DashboardConstants;
import app.dashboard2.HomeView;
import app.event.CountingEventBus;
import app.event.ValueWithFlag;
import app.navigation.ViewItem;
import app.ui.droppedmessages.AnalyticsEntry;
import app.ui.droppedmessages.DroppedMessagesView;
import app.view.EnterpriseOnlyView;
import app.view.ErrorView;
import ui.admin.AdminEntry;
import ui.admin.LicensesView;

import com.google.common.collect.Lists;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.vaadin.navigator.View;

import license.ExtensionConfig;
import license.Feature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

@LazySingleton
public class DefaultNavigationRegistry implements NavigationRegistry {

    /**
     * Position passed for hidden views, which never appear in a menu.
     */
    public static final int NO_POSITION = -1;

    @NotNull
    private final List<ViewItem> menuViews;
    @NotNull
    private final List<ViewItem> hiddenViews;
    @NotNull
    private final Map<ViewItem, List<ViewItem>> subMenus;
    @NotNull
    private final ExtensionConfig extensionConfig;
    @NotNull
    private final CountingEventBus eventBus;
    @NotNull
    private final List<ControlCenterView> extensionViews;
    @NotNull
    private final Map<ControlCenterView, List<ControlCenterView>> extensionSubViews;

    @Inject
    public DefaultNavigationRegistry(@NotNull final ExtensionConfig extensionConfig, @NotNull final CountingEventBus eventBus) {

        this.extensionConfig = extensionConfig;
        this.eventBus = eventBus;
        this.menuViews = new ArrayList<>();
        this.subMenus = new TreeMap<>();
        this.hiddenViews = new ArrayList<>();
        this.extensionViews = new CopyOnWriteArrayList<>();
        this.extensionSubViews = new ConcurrentSkipListMap<>(Comparator.comparing(ControlCenterView::getTitle).thenComparing(ControlCenterView::getUrl));
        // Must run after every collection and config field above is assigned, because it writes
        // into them and reads extensionConfig.
        registerDefaultViews();
    }

    @Override
    public void addMenuView(@NotNull final ViewItem viewItem) {
        menuViews.add(viewItem);
        // Sorting after every insert means the final order follows compareByOrder regardless of
        // the order in which the default views are added.
        menuViews.sort(ViewItem::compareByOrder);
    }

    @Override
    public void addHiddenView(@NotNull final ViewItem viewItem) {
        hiddenViews.add(viewItem);
    }

    private void registerDefaultViews() {

        // Menu Views
        addMenuView(new ViewItem(DashboardConstants.MENU_ICON, "Dashboard", "Dashboard", "Dashboard", HomeView.class, "dashboard-menu-entry", 0));
        addMenuView(new ViewItem(ClientsView.ICON, "Clients", "Clients", "Clients", ClientsView.class, "clients-menu-entry", 2));
        addMenuView(new ViewItem(AlertsView.MENU_ICON, "License", "License", "License", AlertsView.class, "license-menu-entry", 1));
        final ViewItem traceViewItem =
                new ViewItem(ConnectionsView.MENU_ICON, "Trace Recordings", "TraceRecordings", "TraceRecordings", ConnectionsView.class, "trace-menu-entry", 3);
        // Feature-gated items record their feature and start with the enabled flag read from the
        // config. The listener registered below keeps that flag current.
        traceViewItem.setState(Feature.TRACE_RECORDINGS);
        traceViewItem.setEnabled(extensionConfig.isTraceRecordingsEnabled());
        addMenuView(traceViewItem);

        // SubMenus and links
        final ViewItem analyticEntry =
                new ViewItem(AnalyticsEntry.icon, "Analytics", "DroppedMessages", "DroppedMessages", DroppedMessagesView.class, "analytics-menu-entry", 4);
        final ViewItem droppedMessageEntry =
                new ViewItem(DroppedMessagesView.ICON, "Dropped Messages", "DroppedMessages", "DroppedMessages", DroppedMessagesView.class, null, 5);
        analyticEntry.setState(Feature.CONTROL_CENTER_ANALYSIS);
        analyticEntry.setEnabled(extensionConfig.isControlCenterAnalysisEnabled());
        droppedMessageEntry.setState(Feature.CONTROL_CENTER_ANALYSIS);
        droppedMessageEntry.setEnabled(extensionConfig.isControlCenterAnalysisEnabled());

        // The analytics entry is only a sub-menu key and is not added to menuViews; findViewClass
        // still finds it through the subMenus key loop.
        final List<ViewItem> analyticSubMenu = new ArrayList<>();
        analyticSubMenu.add(droppedMessageEntry);
        subMenus.put(analyticEntry, analyticSubMenu);

        final ViewItem adminEntry = new ViewItem(AdminEntry.icon, "Admin", "Backup", "Backup", LicensesView.class, "admin-menu-entry", 6);
        final ViewItem backupEntry = new ViewItem(LicensesView.MENU_ICON, "Backup", "Backup", "Backup", LicensesView.class, null, 7);
        final List<ViewItem> adminSubMenu = Lists.newArrayList(backupEntry);
        subMenus.put(adminEntry, adminSubMenu);

        // Hidden Views
        addHiddenView(new ViewItem(null, "ClientDetail", "ClientDetail", "Clients", ClientDetailView.class, null, NO_POSITION));
        addHiddenView(new ViewItem(null,"EnterpriseOnly", "EnterpriseOnly", "EnterpriseOnly", EnterpriseOnlyView.class, null, NO_POSITION));
        final ViewItem traceDetails = new ViewItem(null,"TraceDetails", "TraceDetails", "TraceRecordings", TraceDetailsView.class, null, NO_POSITION);
        traceDetails.setState(Feature.TRACE_RECORDINGS);
        traceDetails.setEnabled(extensionConfig.isTraceRecordingsEnabled());
        addHiddenView(traceDetails);

        // The listener captures these local items, so it updates the same objects stored in the
        // lists and map. It posts one event per feature with the current flag even when only one
        // setting changed.
        extensionConfig.addListener(() -> {
            droppedMessageEntry.setEnabled(extensionConfig.isControlCenterAnalysisEnabled());
            analyticEntry.setEnabled(extensionConfig.isControlCenterAnalysisEnabled());
            traceViewItem.setEnabled(extensionConfig.isTraceRecordingsEnabled());
            traceDetails.setEnabled(extensionConfig.isTraceRecordingsEnabled());
            eventBus.post(new ValueWithFlag(Feature.CONTROL_CENTER_ANALYSIS, extensionConfig.isControlCenterAnalysisEnabled()));
            eventBus.post(new ValueWithFlag(Feature.TRACE_RECORDINGS, extensionConfig.isTraceRecordingsEnabled()));
        });
    }

    @Override
    @NotNull
    public Class<? extends View> findViewClass(@NotNull final String url) {
        // An empty URL is the application root and always maps to HomeView, before any collection
        // is searched.
        if ("".equals(url)) {
            return HomeView.class;
        }

        // Search order is menu views, sub-menu keys with their children, hidden views, extension
        // views and extension sub-views; the first URL match wins, so a built-in entry shadows an
        // extension view with the same URL.
        for (final ViewItem viewItem : menuViews) {
            if (viewItem.getUrlParameter().equals(url)) {
                if (viewItem.isEnabled()) {
                    return viewItem.getViewClass();
                } else {
                    // A known but disabled entry shows the enterprise-only notice instead of the
                    // view. For example, with trace recordings turned off, the trace menu URL
                    // resolves to EnterpriseOnlyView.
                    return EnterpriseOnlyView.class;
                }
            }
        }

        for (final ViewItem viewItem : subMenus.keySet()) {
            // Check both the menuviews and the sub-menuviews
            if (viewItem.getUrlParameter().equals(url)) {
                if (viewItem.isEnabled()) {
                    return viewItem.getViewClass();
                } else {
                    return EnterpriseOnlyView.class;
                }
            }
            for (final ViewItem subItem : subMenus.get(viewItem)) {
                if (subItem.getUrlParameter().equals(url)) {
                    if (subItem.isEnabled()) {
                        return subItem.getViewClass();
                    } else {
                        return EnterpriseOnlyView.class;
                    }
                }
            }
        }

        for (final ViewItem viewItem : hiddenViews) {
            if (viewItem.getUrlParameter().equals(url)) {
                if (viewItem.isEnabled()) {
                    return viewItem.getViewClass();
                } else {
                    return EnterpriseOnlyView.class;
                }
            }
        }

        // Extension views carry no enabled flag and resolve to the runtime class of the view
        // instance they hold; the cast is unchecked.
        for (final ExtensionView extensionView : extensionViews) {
            if (extensionView.getUrl().equals(url)) {
                return (Class<? extends View>) extensionView.getView().getClass();
            }
        }

        for (final Map.Entry<ControlCenterView, List<ControlCenterView>> controlCenterViewListEntry : this.extensionSubViews.entrySet()) {
            if (controlCenterViewListEntry.getKey().getUrl().equals(url)) {
                return (Class<? extends View>) controlCenterViewListEntry.getKey().getView().getClass();
            }

            for (final ControlCenterView view : controlCenterViewListEntry.getValue()) {
                if (view.getUrl().equals(url)) {
                    return (Class<? extends View>) view.getView().getClass();
                }
            }
        }

        // Reached when no collection has the URL.
        return ErrorView.class;
    }


    @Override
    public void addExtensionView(@NotNull final ControlCenterView headerView) {
        this.extensionViews.add(headerView);
    }


    @Override
    public void removeExtensionView(@NotNull final ControlCenterView extensionView) {
        // Also removes any sub-view group keyed by a view with the same title and URL.
        this.extensionViews.remove(extensionView);
        this.extensionSubViews.remove(extensionView);
    }

    @NotNull
    @Override
    public List<ViewItem> getMenuViews() {
        // Returns the internal list itself, not a copy, so changes made through it affect later
        // lookups; the other getters below do the same with their collections.
        return menuViews;
    }

    @NotNull
    @Override
    public List<ViewItem> getHiddenViews() {
        return hiddenViews;
    }

    @NotNull
    @Override
    public Map<ViewItem, List<ViewItem>> getSubMenus() {
        return subMenus;
    }

    @NotNull
    @Override
    public List<ControlCenterView> getExtensionViews() {
        return extensionViews;
    }

    @NotNull
    @Override
    public Map<ControlCenterView, List<ControlCenterView>> getExtensionSubViews() {
        return extensionSubViews;
    }
}
