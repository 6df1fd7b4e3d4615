/*
 * Builds a page that only some users may open. buildContent asks the subclass's mayOpen with the
 * UI's username. Only if that passes does it create the content layout, hand it to the fill hook
 * and attach it to the root. Both of its returns are already completed futures, so the executor
 * passed to the constructor does no work here. The view name serves as view id, layout id and the
 * root's DOM id.
 */
package app.view;

import annotation.NotNull2;
import annotation.Nullable2;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

/**
 * A page with a title and one content layout, shown to the users that may open it; any other user
 * is sent to the error page.
 */
public abstract class FrameView extends BaseView {

    private static final String TITLE_STYLE = "hmq-title";
    @NotNull2
    protected final ControlCenterService2 controlCenterService;
    @NotNull2
    private final String viewName;
    @NotNull2
    private final String heading;
    /**
     * Written only by buildContent once the permission check passes, so it is null before the
     * first such build; a refused build leaves any earlier value in place.
     */
    @Nullable2
    private VerticalLayout content;

    protected FrameView(@NotNull2 final HeaderBar headerBar,
                        @NotNull2 final ContentLoader contentLoader,
                        @NotNull2 final ListeningExecutorService executor,
                        @NotNull2 final ControlCenterService2 controlCenterService,
                        @NotNull2 final String viewName,
                        @NotNull2 final String heading) {
        super(headerBar, contentLoader, executor);
        this.controlCenterService = controlCenterService;
        this.viewName = viewName;
        this.heading = heading;
    }

    /**
     * @return whether the user may open this page.
     */
    protected abstract boolean mayOpen(@NotNull2 String username);

    /**
     * Adds the page's content; a page without content yet adds nothing.
     */
    protected void fill(@NotNull2 final VerticalLayout content) {
    }

    @Override
    @NotNull2
    public ListenableFuture<Component> buildContent() {
        final CssLayout root = createRootLayout();
        final UI ui = getUI();
        // mayOpen is asked before any content exists, so fill never runs for a user who may not
        // open the page.
        if (!mayOpen(getUsername(ui))) {
            // The view is being entered, so the error page is shown once this request is done.
            ui.access(() -> ui.getNavigator().navigateTo(ErrorView.VIEW_NAME));
            // The root goes back without content or id, so nothing of the page shows while the
            // navigation is pending.
            return Futures.immediateFuture(root);
        }
        content = new CompactVerticalLayout();
        content.setId("hmq-content");
        content.setStyleName("hmq-content");
        content.setSpacing(true);
        content.setMargin(true);
        // fill runs before the content is attached to the root; the default adds nothing and
        // leaves an empty, spaced content area.
        fill(content);
        root.addComponent(content);
        root.setId(viewName);
        return Futures.immediateFuture(root);
    }

    @Override
    @NotNull2
    public String getHeading() {
        return heading;
    }

    @Override
    @NotNull2
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    @NotNull2
    public String getViewId() {
        return viewName;
    }

    @Override
    @NotNull2
    public String getLayoutId() {
        return viewName;
    }

    @Override
    @Nullable2
    public VerticalLayout getContentLayout() {
        return content;
    }

    /**
     * A new empty layout on each call, so no header is shared between builds.
     */
    @Override
    @NotNull2
    public VerticalLayout createHeader() {
        return new CompactVerticalLayout();
    }

    @Override
    @NotNull2
    public VerticalLayout createFooter() {
        return new CompactVerticalLayout();
    }
}
