/*
 * Defines the lookup table that maps navigation URLs to Vaadin view classes and holds the menu,
 * sub-menu, hidden and extension-contributed views the control center renders. Implementations
 * register views through the add methods, and findViewClass resolves a URL against everything
 * registered.
 */
package app.controlcenter;

import annotation.NotNull;

import app.controlcenter2.ControlCenterView;
import app.navigation.ViewItem;

import com.vaadin.navigator.View;

import java.util.List;
import java.util.Map;

public interface NavigationRegistry {

    void addMenuView(@NotNull final ViewItem viewItem);

    void addHiddenView(@NotNull final ViewItem viewItem);

    @NotNull
    List<ViewItem> getMenuViews();

    @NotNull
    List<ViewItem> getHiddenViews();

    @NotNull
    Map<ViewItem, List<ViewItem>> getSubMenus();

    /**
     * Returns a view class for every input, including URLs that match nothing.
     */
    @NotNull
    Class<? extends View> findViewClass(@NotNull final String viewName);

    @NotNull
    List<ControlCenterView> getExtensionViews();

    @NotNull
    Map<ControlCenterView, List<ControlCenterView>> getExtensionSubViews();

    void addExtensionView(@NotNull final ControlCenterView headerView);

    void removeExtensionView(@NotNull final ControlCenterView controlCenterView);
}
