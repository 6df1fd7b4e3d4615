package app.dashboard2;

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
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.VerticalLayout;

import javax.inject.Inject;

/**
 * The dashboard page.
 */
public class HomeViewImpl extends BaseView implements HomeView {

    public static final String VIEW_NAME = "Dashboard";
    private static final String TITLE_STYLE = "hmq-title";
    @Nullable2
    private VerticalLayout content;

    @Inject
    HomeViewImpl(@NotNull2 final HeaderBar headerBar,
                 @NotNull2 final ContentLoader contentLoader,
                 @NotNull2 @BackgroundExecutor final ListeningExecutorService executor) {
        super(headerBar, contentLoader, executor);
    }

    @Override
    @NotNull2
    public ListenableFuture<Component> buildContent() {
        final CssLayout root = createRootLayout();
        content = new CompactVerticalLayout();
        content.setId("hmq-content");
        content.setStyleName("hmq-content");
        content.setSpacing(true);
        content.setMargin(true);
        root.addComponent(content);
        root.setId(VIEW_NAME);
        return Futures.immediateFuture(root);
    }

    @Override
    @NotNull2
    public String getHeading() {
        return VIEW_NAME;
    }

    @Override
    @NotNull2
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    @NotNull2
    public String getViewId() {
        return VIEW_NAME;
    }

    @Override
    @NotNull2
    public String getLayoutId() {
        return VIEW_NAME;
    }

    /**
     * Null until buildContent has run.
     */
    @Override
    @Nullable2
    public VerticalLayout getContentLayout() {
        return content;
    }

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
