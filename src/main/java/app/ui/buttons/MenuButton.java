/*
 * Navigation menu entry built from a ViewItem that navigates on click and tracks whether it is the
 * selected entry. A click records the button's connector id and asks the ControlCenterUI navigator
 * for the item's URL parameter; view-change events on the bus then set or clear the selected style
 * of each attached menu button in the same UI. While attached, the button is also in the component
 * registry and refreshes its visibility on flag events.
 */
package app.ui.buttons;

import annotation.NotNull;
import annotation.Nullable;

import app.event.ComponentEventBus;
import app.event.CountingEventBus;
import app.event.ValueWithFlag;
import app.event.ValueWrapper;
import app.navigation.ViewItem;
import app.view.ContentView;

import ui.views.ControlCenterUI;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuButton extends Button {

    @NotNull
    private final ComponentEventBus menuRegistry;
    @NotNull
    private final CountingEventBus eventBus;
    @Nullable
    private final MenuButton parentItem;
    /**
     * Sub-menu buttons get an extra style and, when selected, also add the selected style to their
     * parent.
     */
    private final boolean isSubMenu;
    @NotNull
    private final ViewItem menuItem;
    /**
     * Null until this button is clicked; isSelected uses it to narrow which button counts as
     * selected.
     */
    @Nullable
    private String selectedConnectorId;
    private static final Logger LOG = LoggerFactory.getLogger(MenuButton.class);

    public MenuButton(@NotNull final ViewItem menuItem, @NotNull final ComponentEventBus menuRegistry, @NotNull final CountingEventBus eventBus) {
        this(menuItem, menuRegistry, eventBus, false, null);
    }

    public MenuButton(@NotNull final ViewItem menuItem, @NotNull final ComponentEventBus menuRegistry,
                      @NotNull final CountingEventBus eventBus, final boolean isSubMenu, @Nullable final MenuButton parentItem) {

        Preconditions.checkNotNull(menuItem);
        Preconditions.checkNotNull(menuRegistry);
        Preconditions.checkNotNull(eventBus);
        this.menuItem = menuItem;
        this.menuRegistry = menuRegistry;
        this.eventBus = eventBus;
        this.isSubMenu = isSubMenu;
        this.parentItem = parentItem;

        setPrimaryStyleName("valo-menu-item");
        addStyleName("hmq-menu-item");
        // Every button starts with the selected style; a view-change event removes it from buttons
        // that do not match.
        addStyleName("selected");
        if (isSubMenu) {
            addStyleName("hmq-sub-menu-item");
        }
        if (menuItem.getTooltip() != null) {
            addStyleName(menuItem.getTooltip());
        }
        setIcon(menuItem.getResource());
        setCaption(menuItem.getTitle());
        setDescription(menuItem.getTitle());
        addClickListener(new MenuClickListener());
        setVisible(menuItem.isEnabled());
    }

    @Subscribe
    public void onFlagEvent(@NotNull final ValueWithFlag valueWithFlag) {

        // Items without a state never react to flag events; for the rest, the event's dependency
        // is compared by identity with the item's state.
        if (menuItem.getState() == null) {
            return;
        }
        if (valueWithFlag.getDependency() == menuItem.getState()) {
            setVisible(menuItem.isEnabled());
        }
    }

    @Subscribe
    public void onViewChanged(@NotNull final ValueWrapper valueWrapper) {
        Preconditions.checkNotNull(valueWrapper, "Event must not be null");
        final ContentView contentView = valueWrapper.getPayload();
        if (isAttached()) {
            // The bus can carry view changes from other UIs, so events for a different UI are
            // ignored.
            if(!valueWrapper.getPayload().getViewComponent().getUI().equals(this.getUI())) {
               return;
            }

            if (isSelected(contentView, getConnectorId())) {
                if (isSubMenu && parentItem != null) {
                    parentItem.addStyleName("selected");
                }

                addStyleName("selected");
            } else {
                removeStyleName("selected");
            }
        }
    }

    /**
     * A view matches only when both the item's description and its URL parameter equal the view's
     * layout id, and the recorded connector id is either null or this button's own. For example,
     * with nothing recorded and description, URL parameter and layout id all equal, the result is
     * true.
     */
    private boolean isSelected(@NotNull final ContentView contentView, @NotNull final String connectorId) {
        boolean isSelected = selectedConnectorId != null && selectedConnectorId.equals(connectorId);
        final boolean beyondSelected = selectedConnectorId == null;
        final boolean containsDescription = menuItem.getDescription().equals(contentView.getLayoutId());
        final boolean containsUrlParamter = menuItem.getUrlParameter().equals(contentView.getLayoutId()) && containsDescription;
        return (isSelected || beyondSelected) && containsUrlParamter;
    }

    @VisibleForTesting
    void setSelectedConnectorId(@Nullable final String connectorId){
        this.selectedConnectorId = connectorId;
    }

    @Override
    public void attach() {
        // Registering before super.attach puts the button on the bus and in the registry as soon
        // as it joins a UI; detach reverses both, so a removed button gets no further events.
        menuRegistry.registerComponent(this);
        eventBus.register(this);
        super.attach();
    }

    @Override
    public void detach() {
        menuRegistry.unregisterComponent(this);
        eventBus.unregister(this);
        super.detach();
    }

    @NotNull
    public ViewItem getMenuItem() {
        return menuItem;
    }

    private class MenuClickListener implements ClickListener {
        @Override
        public void buttonClick(@NotNull final ClickEvent event) {
            Preconditions.checkNotNull(event, "Clickevent must not be null");
            final Component component = event.getComponent();
            if (component != null && component.getUI() != null) {
                final UI ui = component.getUI();

                if (ui instanceof ControlCenterUI) {
                    final ControlCenterUI controlCenterUI = (ControlCenterUI) ui;
                    // The clicked component's connector id is stored before navigating, so that
                    // isSelected can compare against it when view changes arrive.
                    selectedConnectorId = component.getConnectorId();
                    controlCenterUI.getNavigator().navigateTo(menuItem.getUrlParameter());
                } else {
                    // Only ControlCenterUI offers the navigator used here; in any other UI the
                    // click only logs a warning.
                    LOG.warn("MenuButton has wrong UIClass:" + ui.getClass() + "; Expected: ControlCenterUI.class");
                }
            }
        }
    }
}
