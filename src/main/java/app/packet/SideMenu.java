/*
 * Builds a Vaadin side menu from a NavigationRegistry: logo, rule, standard view buttons with
 * their sub-menus, an optional block of extension buttons, another rule, a help link and a version
 * label. Every MenuButton created is kept in menuItems so that onUserChanged, triggered through
 * the component event bus, can show or hide buttons by the new user's permissions. The component
 * registers with the bus in its constructor and unregisters in detach. init runs after injection
 * and builds the layout only when the feature gate reports keys.
 */
package app.packet;

import annotation.NotNull2;
import annotation.Nullable2;

import app.clients.ui.ClientsView;
import stats.ConnectionStats;
import app.controlcenter.NavigationRegistry;
import app.controlcenter2.ControlCenterService2;
import app.controlcenter2.ControlCenterView;
import app.event.ComponentEventBus;
import app.event.CountingEventBus;
import app.event.UserName;
import app.layout.CompactHorizontalLayout;
import app.navigation.ViewItem;
import app.alerts.AlertsView;
import app.ui.buttons.MenuButton;
import app.connections.ConnectionsView;
import app.ui.droppedmessages.DroppedMessagesView;
import controlcenter.auth.PermissionChecks;
import ui.admin.LicensesView;
import ui.scope.UiKeyProvider;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main navigation menu.
 * This class creates the composition root of the side menu.
 *
 */
public class SideMenu extends CustomComponent{

    private static final Logger LOGGER = LoggerFactory.getLogger(SideMenu.class);

    private static final String MENU_WIDTH = "190px";

    @NotNull2
    private final ComponentEventBus eventBus;
    @NotNull2
    private final CountingEventBus sessionState;
    @NotNull2
    private final ControlCenterService2 permissionService;
    @NotNull2
    private final NavigationRegistry menuModel;
    @NotNull2
    private final ConnectionStats versionProvider;
    @NotNull2
    private final UiKeyProvider featureGate;
    @NotNull2
    private final CssLayout sidebarLayout;
    /**
     * Every menu button built by buildMenuItems and buildDynamicItems, in creation order;
     * onUserChanged matches them by view class or URL parameter.
     */
    @NotNull2
    @VisibleForTesting
    final List<MenuButton> menuItems;
    /**
     * Stays null unless buildDynamicItems runs, which happens only when hasMenuEntries is true;
     * onUserChanged checks for null.
     */
    @Nullable2
    @VisibleForTesting
    CssLayout dynamicItemsLayout;
    /**
     * Divider above the extension block, set under the same condition as dynamicItemsLayout.
     */
    @Nullable2
    @VisibleForTesting
    Component marginedLine;

    @Inject
    SideMenu(@NotNull2 final ComponentEventBus eventBus,
             @NotNull2 final CountingEventBus sessionState,
             @NotNull2 final ControlCenterService2 permissionService,
             @NotNull2 final NavigationRegistry menuModel,
             @NotNull2 final ConnectionStats versionProvider,
             @NotNull2 final UiKeyProvider featureGate) {

        this.eventBus = eventBus;
        this.sessionState = sessionState;
        this.permissionService = permissionService;
        this.menuModel = menuModel;
        this.versionProvider = versionProvider;
        this.featureGate = featureGate;
        // Created here rather than in init, so the final field exists even when init returns
        // early.
        sidebarLayout = new CssLayout();
        menuItems = new ArrayList<>();
        eventBus.registerComponent(this);//NOSONAR: Justification: Safe, because we are tearing down correctly in detach()
    }


    @PostConstruct
    public void init(){
        // Without keys the menu gets no style, width or composition root.
        if (!featureGate.hasKeys()) {
            return;
        }
        this.setPrimaryStyleName("valo-menu");
        this.addStyleName("hmq-menu");
        this.setId("hmq-menu");
        this.setWidth(MENU_WIDTH);
        this.setCompositionRoot(buildLayout());
    }

    /**
     * Unregistering before super.detach stops the bus from keeping this component and delivering
     * user changes to it after it leaves the UI.
     */
    @Override
    public void detach() {
        eventBus.unregisterComponent(this);
        super.detach();
    }

    /**
     * Built-in views are matched by view class, each to its own permission check; buttons for
     * other classes keep their visibility. Extension views and sub-view groups are then matched by
     * URL and counted when visible. The divider and extension block stay visible only if that
     * count ends above zero.
     */
    @Subscribe
    public void onUserChanged(@NotNull2 final UserName userName) {
        for (final MenuButton menuButton : menuItems) {
            if (menuButton.getMenuItem().getViewClass().equals(ClientsView.class)) {
                menuButton.setVisible(PermissionChecks.hasBasicAccess(permissionService, userName.getUsername()));
            } else if (menuButton.getMenuItem().getViewClass().equals(AlertsView.class)) {
                menuButton.setVisible(PermissionChecks.hasLicensePageAccess(permissionService, userName.getUsername()));
            } else if (menuButton.getMenuItem().getViewClass().equals(ConnectionsView.class)) {
                menuButton.setVisible(PermissionChecks.hasFullControlAccess(permissionService, userName.getUsername()));
            } else if (menuButton.getMenuItem().getViewClass().equals(DroppedMessagesView.class)) {
                menuButton.setVisible(PermissionChecks.hasDroppedMessagesAccess(permissionService, userName.getUsername()));
            } else if (menuButton.getMenuItem().getViewClass().equals(LicensesView.class)) {
                menuButton.setVisible(PermissionChecks.hasBackupAccess(permissionService, userName.getUsername()));
            }
        }

        // Counter shared with updateItemVisibility. It counts visible matching buttons, so one
        // view matching two buttons adds two.
        AtomicInteger extensionItemVisible = new AtomicInteger(0);
        List<ControlCenterView> extensionViews = menuModel.getExtensionViews();
        for (final ControlCenterView extensionView : extensionViews) {
            updateItemVisibility(userName.getUsername(), extensionItemVisible, extensionView);
        }

        Map<ControlCenterView, List<ControlCenterView>> extensionSubViews = menuModel.getExtensionSubViews();
        for (Map.Entry<ControlCenterView, List<ControlCenterView>> extensionSubView : extensionSubViews.entrySet()) {
            // A parent with no permission id counts as visible; a parent with a permission needs
            // hasPermission to pass for the user.
            boolean parentVisible = false;
            for (MenuButton menuButton : menuItems) {
                if (menuButton.getMenuItem().getUrlParameter().equals(extensionSubView.getKey().getUrl())) {
                    String permission = extensionSubView.getKey().getPermissionId();
                    if (permission != null) {
                        boolean isVisible = permissionService.hasPermission(userName.getUsername(), permission);
                        menuButton.setVisible(isVisible);
                        if (isVisible) {
                            extensionItemVisible.incrementAndGet();
                            parentVisible = true;
                        }
                    } else {
                        extensionItemVisible.incrementAndGet();
                        parentVisible = true;
                    }
                }
            }

            // A hidden parent hides every child button outright, whatever the children's own
            // permissions. A visible parent leaves each child to its own permission.
            if (!parentVisible) {
                for (ControlCenterView view : extensionSubView.getValue()) {
                    for (MenuButton menuButton : menuItems) {
                        if (menuButton.getMenuItem().getUrlParameter().equals(view.getUrl())) {
                            menuButton.setVisible(false);
                        }
                    }
                }
            } else {
                for (ControlCenterView view : extensionSubView.getValue()) {
                    updateItemVisibility(userName.getUsername(), extensionItemVisible, view);
                }
            }
        }

        final boolean anyExtensionVisible = extensionItemVisible.get() != 0;
        if (marginedLine != null) {
            marginedLine.setVisible(anyExtensionVisible);
        }
        if (dynamicItemsLayout != null) {
            dynamicItemsLayout.setVisible(anyExtensionVisible);
        }
    }

    /**
     * Only matching buttons with a permission id get setVisible. Buttons without one keep their
     * current visibility but are still counted.
     */
    private void updateItemVisibility(
            @NotNull2 final String username,
            @NotNull2 final AtomicInteger extensionItemVisible,
            @NotNull2 final ControlCenterView view) {
        for (MenuButton menuButton : menuItems) {
            if (menuButton.getMenuItem().getUrlParameter().equals(view.getUrl())) {
                String permission = view.getPermissionId();
                if (permission != null) {
                    boolean isVisible = permissionService.hasPermission(username, permission);
                    menuButton.setVisible(isVisible);
                    if (isVisible) {
                        extensionItemVisible.incrementAndGet();
                    }
                } else {
                    extensionItemVisible.incrementAndGet();
                }
            }
        }
    }

    @NotNull2
    private Component buildLayout() {
        sidebarLayout.addStyleName("hmq-sidebar");
        sidebarLayout.addStyleName("valo-menu-part");
        sidebarLayout.addStyleName("no-vertical-drag-hints");
        sidebarLayout.addStyleName("no-horizontal-drag-hints");
        sidebarLayout.setWidth(null);
        sidebarLayout.setSizeFull();

        sidebarLayout.addComponent(buildLogo());
        sidebarLayout.addComponent(buildTopLine());
        sidebarLayout.addComponent(buildMenuItems());

        // The first divider and the extension block are added only when some extension has a menu
        // entry; the second divider, the help link and the version label always follow.
        if (hasMenuEntries()) {
            marginedLine = buildMarginedLine();
            sidebarLayout.addComponent(marginedLine);
            sidebarLayout.addComponent(buildDynamicItems());
        }

        sidebarLayout.addComponent(buildMarginedLine());
        sidebarLayout.addComponent(buildHelpItem());
        sidebarLayout.addComponent(buildVersionLabel());
        return sidebarLayout;
    }

    /**
     * Returns true when any extension view or any sub-view parent reports a menu entry; sub-view
     * children are not consulted. Empty registries return false at once.
     */
    private boolean hasMenuEntries() {
        if (menuModel.getExtensionSubViews().isEmpty() && menuModel.getExtensionViews().isEmpty()) {
            return false;
        } else {
            boolean hasEntries = false;
            final Map<ControlCenterView, List<ControlCenterView>> extensionSubViews = menuModel.getExtensionSubViews();
            for (ControlCenterView view : extensionSubViews.keySet()) {
                hasEntries = hasEntries || view.hasMenuEntry();
            }
            final List<ControlCenterView> extensionViews = menuModel.getExtensionViews();
            for (ControlCenterView view : extensionViews) {
                hasEntries = hasEntries || view.hasMenuEntry();
            }
            return hasEntries;
        }
    }

    @NotNull2
    private Component buildHelpItem() {
        final HorizontalLayout layout = new CompactHorizontalLayout();
        layout.setStyleName("hmq-menu-help");
        layout.setSizeFull();
        final Link link = new Link("Help", new ExternalResource("https://docs.example/control-center/latest/"));
        link.setStyleName("hmq-menu-help");
        link.setIcon(FontAwesome.QUESTION_CIRCLE);
        // The _blank target opens the help page in a new browser window or tab.
        link.setTargetName("_blank");
        link.setSizeFull();
        layout.addComponents(link);
        return layout;
    }

    @NotNull2
    private Component buildVersionLabel() {
        final String shortVersion = versionProvider.getShortVersion();
        // Prefixes the short version reported by ConnectionStats with a fixed product name.
        final Label versionLabel = new Label("Example Broker " + shortVersion);
        versionLabel.addStyleName("hmq-version");
        return versionLabel;
    }

    @NotNull2
    private Component buildLogo() {
        final Logo logo = new Logo();
        // Falls back to a plain text label when the logo has no image source.
        if (logo.getSource() == null) {
            return new Label("Logo");
        }
        return logo;
    }

    @NotNull2
    private Component buildTopLine() {
        final HorizontalRule hr_topLine = new HorizontalRule();
        hr_topLine.setStyleName("hmq-horizontal-line");
        return hr_topLine;
    }

    @NotNull2
    private Component buildMarginedLine() {
        final HorizontalRule hr_topLine = new HorizontalRule();
        hr_topLine.setStyleName("hmq-margined-horizontal-line");
        return hr_topLine;
    }

    @NotNull2
    private Component buildMenuItems() {
        // Standard views come first, then each sub-menu parent followed directly by its children,
        // which are given the parent button.
        final CssLayout menuItemsLayout = new CssLayout();
        menuItemsLayout.addStyleName("hmq-menu-items");

        // Add the standard menu views
        for (final ViewItem view : menuModel.getMenuViews()) {
            final MenuButton mb = new MenuButton(view, eventBus, sessionState);
            menuItems.add(mb);
            menuItemsLayout.addComponent(mb);
        }

        final Map<ViewItem, List<ViewItem>> subMenus = menuModel.getSubMenus();
        for (final ViewItem view : subMenus.keySet()) {
            final MenuButton mb = new MenuButton(view, eventBus, sessionState);
            menuItems.add(mb);
            menuItemsLayout.addComponent(mb);
            for (final ViewItem subMenuItem : subMenus.get(view)) {
                final MenuButton smb = new MenuButton(subMenuItem, eventBus, sessionState, true, mb);
                menuItems.add(smb);
                menuItemsLayout.addComponent(smb);
                /// add more menuitems if you use a new level for MenuButtons
            }

        }
        return menuItemsLayout;
    }

    @NotNull2
    private Component buildDynamicItems() {
        // Each extension ViewItem gets the next order value from 1000 upward. Two extension views
        // with menu entries take 1000 and 1001, then the first sub-view parent takes 1002 and its
        // children 1003 onward. Top-level extension views without a menu entry are skipped, but
        // sub-view parents and children are added whether or not they have one.
        dynamicItemsLayout = new CssLayout();
        dynamicItemsLayout.addStyleName("hmq-menu-items");
        int order = 1000;
        // Add the extension views that have a menu entry
        final List<ControlCenterView> extensionViews = menuModel.getExtensionViews();

        for (final ControlCenterView viewItem : extensionViews) {
            if (viewItem.hasMenuEntry()) {
                final ViewItem view = new ViewItem(viewItem.getIcon(), viewItem.getMenuTitle(), viewItem.getUrl(), viewItem.getSelectedUrl(), viewItem.getView().getClass(),
                        null, order++);
                final MenuButton mb = new MenuButton(view, eventBus, sessionState);
                dynamicItemsLayout.addComponent(mb);
                menuItems.add(mb);
            }
        }

        final Map<ControlCenterView, List<ControlCenterView>> extensionSubViews = menuModel.getExtensionSubViews();
        for (final ControlCenterView menuView : extensionSubViews.keySet()) {
            final ViewItem view = new ViewItem(menuView.getIcon(), menuView.getMenuTitle(), menuView.getUrl(),
                    menuView.getSelectedUrl(), menuView.getView().getClass(), null, order++);
            final MenuButton mb = new MenuButton(view, eventBus, sessionState);
            dynamicItemsLayout.addComponent(mb);
            menuItems.add(mb);
            for (final ControlCenterView menuSubView : extensionSubViews.get(menuView)) {
                final ViewItem subMenuItem = new ViewItem(menuSubView.getIcon(), menuSubView.getMenuTitle(), menuSubView.getUrl(), menuSubView.getSelectedUrl(),
                        menuSubView.getView().getClass(), null, order++);
                final MenuButton smb = new MenuButton(subMenuItem, eventBus, sessionState, true, mb);
                dynamicItemsLayout.addComponent(smb);
                menuItems.add(smb);
            }

        }
        return dynamicItemsLayout;
    }

    @NotNull2
    public CssLayout getSidebarLayout() {
        return sidebarLayout;
    }
}
