package app.connections;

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
 * The Trace Recordings page.
 */
public class ConnectionsView extends FrameView {

    public static final Resource MENU_ICON = FontAwesome.VIDEO_CAMERA;
    public static final String VIEW_NAME = "TraceRecordings";

    @Inject
    ConnectionsView(@NotNull2 final HeaderBar headerBar,
                    @NotNull2 final ContentLoader contentLoader,
                    @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                    @NotNull2 final ControlCenterService2 controlCenterService) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, "Trace Recordings");
    }

    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        return PermissionChecks.hasFullControlAccess(controlCenterService, username);
    }
}
