package ui.admin;

import annotation.NotNull2;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.executor.BackgroundExecutor;
import app.packet.HeaderBar;
import app.view.FrameView;
import controlcenter.auth.PermissionChecks;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;

import javax.inject.Inject;

/**
 * The Backup page.
 */
public class LicensesView extends FrameView {

    public static final Resource MENU_ICON = FontAwesome.CARET_RIGHT;
    public static final String VIEW_NAME = "Backup";

    @Inject
    LicensesView(@NotNull2 final HeaderBar headerBar,
                 @NotNull2 final ContentLoader contentLoader,
                 @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                 @NotNull2 final ControlCenterService2 controlCenterService) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, "Backup");
    }

    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        return PermissionChecks.hasBackupAccess(controlCenterService, username);
    }
}
