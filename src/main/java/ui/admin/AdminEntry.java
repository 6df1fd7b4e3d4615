/*
 * An admin menu view that builds on BaseView. buildContent creates the root layout through
 * createRootLayout, places an empty compact vertical content area inside it with fixed ids, and
 * returns it as an already-completed future. Only the content area is kept in a field; the root
 * layout stays local. getContentLayout may therefore return null before the first build. Header
 * and footer are new empty layouts on each request.
 */
package ui.admin;

import annotation.NotNull2;
import annotation.Nullable2;

import app.controlcenter.ContentLoader;
import app.executor.BackgroundExecutor;
import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;
import app.view.BaseView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.VerticalLayout;

import javax.inject.Inject;

/**
 * The view behind the admin menu entry
 */
public class AdminEntry extends BaseView {

    /**
     * Public static menu values (label, icon, style, order) that are read from outside the class
     * rather than used by its own methods.
     */
    public static final String label = "Admin";
    public static final Resource icon = VaadinIcons.USER;
    public static final String menuStyle = "admin-menu-entry";
    public static final int order = 6;
    /**
     * The heading of the view
     */
    private static final String name = "Admin";
    /**
     * The caption for the HTML site
     */
    private static final String caption = "Admin";
    private static final String titleStyle = "hmq-title";
    /**
     * The content layout for this view
     */
    @Nullable2
    private VerticalLayout content;

    /**
     * Injected constructor; the three non-null dependencies go to BaseView unchanged.
     */
    @Inject
    AdminEntry(@NotNull2 final HeaderBar headerBar, @NotNull2 final ContentLoader contentLoader, @NotNull2 @BackgroundExecutor final ListeningExecutorService backgroundExecutorService) {
        super(headerBar, contentLoader, backgroundExecutorService);
    }

    @Override
    @NotNull2
    public ListenableFuture<Component> buildContent() {
        // Only a local variable, so later code can reach the root layout only through the returned
        // future.
        final CssLayout r = createRootLayout();
        // Overwrites any earlier content area, so each build leaves getContentLayout pointing at
        // the newest one.
        content = new CompactVerticalLayout();
        content.setId("hmq-content");
        r.addComponent(content);
        // Matches getLayoutId.
        r.setId("Admin");
        // Completed at once; no work runs on the background executor.
        return Futures.immediateFuture(r);
    }

    @NotNull2
    @Override
    public String getHeading() {
        return "Admin";
    }

    @NotNull2
    @Override
    public String getTitleStyle() {
        return titleStyle;
    }

    @NotNull2
    @Override
    public String getViewId() {
        // The view id is the "Admin" string stored in name.
        return name;
    }

    @NotNull2
    @Override
    public String getLayoutId() {
        return "Admin";
    }

    @Nullable2
    @Override
    public VerticalLayout getContentLayout() {
        // Null until buildContent has run, hence the nullable annotation.
        return content;
    }

    @NotNull2
    @Override
    public VerticalLayout createFooter() {
        // A new empty layout on every call, as with createHeader.
        return new CompactVerticalLayout();
    }

    @NotNull2
    @Override
    public VerticalLayout createHeader() {
        return new CompactVerticalLayout();
    }
}
