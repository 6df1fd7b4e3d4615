/*
 * Horizontal layout that puts the injected side menu beside a full-width CSS content area, built
 * after injection. ControlCenterUI passes that content area to its navigator as the place where
 * views are shown.
 */
package ui.views;

import app.layout.CompactHorizontalLayout;
import app.packet.SideMenu;

import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CssLayout;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * Horizontal layout with sidebar
 */
public class MainLayout extends CompactHorizontalLayout {

    private final SideMenu navigation;
    private ComponentContainer viewContent;

    @Inject
    MainLayout(final SideMenu navigation) {
        this.navigation = navigation;
    }

    @PostConstruct
    protected void buildLayout() {
        setStyleName("hmq-main");
        setSizeFull();
        addComponent(navigation);

        viewContent = new CssLayout();
        viewContent.addStyleName("hmq-view-content");
        viewContent.setWidth(100, Unit.PERCENTAGE);
        addComponent(viewContent);
        // An expand ratio of 1 gives the content area all the width the side menu leaves free.
        setExpandRatio(viewContent, 1);

    }

    public ComponentContainer getViewContent() {
        return viewContent;
    }
}
