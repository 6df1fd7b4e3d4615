/*
 * A menu view for analytics that builds on BaseView. buildContent takes the root layout from
 * createRootLayout, puts an empty compact vertical content area inside it and returns the result
 * as an already-completed future. getContentLayout returns that content area, so it is only set
 * once buildContent has run. Header and footer are new empty layouts on every call.
 */
package app.ui.droppedmessages;

import app.controlcenter.ContentLoader;
import app.executor.BackgroundExecutor;
import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;
import app.view.BaseView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.VerticalLayout;

import javax.inject.Inject;

/**
 * The view behind the analytics menu entry
 */
public class AnalyticsEntry extends BaseView {

    /**
     * Public static menu values (label, icon, order, style) that are read from outside the class
     * rather than used by its own methods.
     */
    public static final String label = "Analytics";
    public static final Resource icon = FontAwesome.LINE_CHART;
    public static final int order = 4;
    public static final String menuStyle = "analytics-menu-entry";
    /**
     * The heading of the view
     */
    private static final String name = "Analytics";
    /**
     * The caption for the HTML site
     */
    private static final String caption = "Analytics";
    private static final String titleStyle = "hmq-title";
    /**
     * The root layout for this view
     */
    private CssLayout layout;
    private VerticalLayout content;

    /**
     * Built by injection; all three dependencies go straight to BaseView unchanged.
     */
    @Inject
    AnalyticsEntry(final HeaderBar headerBar, final ContentLoader contentLoader,
                   @BackgroundExecutor final ListeningExecutorService backgroundExecutorService) {
        super(headerBar, contentLoader, backgroundExecutorService);
    }

    @Override
    public ListenableFuture<Component> buildContent() {
        // Each call replaces both the stored root and content layouts, so earlier references
        // returned by getContentLayout go stale.
        layout = createRootLayout();
        content = new CompactVerticalLayout();
        // The same "hmq-content" id is used by AdminEntry's content area.
        content.setId("hmq-content");
        layout.addComponent(content);
        // Matches the value returned by getLayoutId.
        layout.setId("Analytics");
        // immediateFuture is already done, so the background executor is not used to build this
        // view.
        return Futures.immediateFuture(layout);
    }

    @Override
    public String getHeading() {
        return "Analytics";
    }

    @Override
    public String getTitleStyle() {
        return titleStyle;
    }

    @Override
    public String getViewId() {
        // The view id is the "Analytics" string held in name, not a separate id value.
        return name;
    }

    @Override
    public String getLayoutId() {
        return "Analytics";
    }

    @Override
    public VerticalLayout getContentLayout() {
        // Null until buildContent has been called.
        return content;
    }

    @Override
    public VerticalLayout createHeader() {
        // A fresh empty layout on every call; the same applies to createFooter.
        return new CompactVerticalLayout();
    }

    @Override
    public VerticalLayout createFooter() {
        return new CompactVerticalLayout();
    }

}
