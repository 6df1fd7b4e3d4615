package ui.admin;

import annotation.NotNull2;
import annotation.Nullable2;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.executor.BackgroundExecutor;
import app.layout.CompactVerticalLayout;
import app.packet.HeaderBar;
import app.view.BaseView;
import app.view.ErrorView;
import controlcenter.auth.PermissionChecks;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import javax.inject.Inject;

/**
 * The Backup page.
 */
public class LicensesView extends BaseView {

    public static final Resource MENU_ICON = FontAwesome.CARET_RIGHT;
    public static final String VIEW_NAME = "Backup";
    private static final String HEADING = "Backup";
    private static final String TITLE_STYLE = "hmq-title";
    @NotNull2
    private final ControlCenterService2 controlCenterService;
    @Nullable2
    private VerticalLayout content;

    @Inject
    LicensesView(@NotNull2 final HeaderBar headerBar,
                 @NotNull2 final ContentLoader contentLoader,
                 @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                 @NotNull2 final ControlCenterService2 controlCenterService) {
        super(headerBar, contentLoader, executor);
        this.controlCenterService = controlCenterService;
    }

    @Override
    @NotNull2
    public ListenableFuture<Component> buildContent() {
        final CssLayout root = createRootLayout();
        final UI ui = getUI();
        if (!PermissionChecks.hasBackupAccess(controlCenterService, getUsername(ui))) {
            // The view is being entered, so the error page is shown once this request is done.
            ui.access(() -> ui.getNavigator().navigateTo(ErrorView.VIEW_NAME));
            return Futures.immediateFuture(root);
        }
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
        return HEADING;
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
