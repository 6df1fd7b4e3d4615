package app.dashboard2;

import annotation.NotNull2;
import app.controlcenter.ContentLoader;
import app.controlcenter2.ControlCenterService2;
import app.executor.BackgroundExecutor;
import app.packet.HeaderBar;
import app.view.FrameView;

import com.google.common.util.concurrent.ListeningExecutorService;

import javax.inject.Inject;

/**
 * The dashboard page.
 */
public class HomeViewImpl extends FrameView implements HomeView {

    public static final String VIEW_NAME = "Dashboard";

    @Inject
    HomeViewImpl(@NotNull2 final HeaderBar headerBar,
                 @NotNull2 final ContentLoader contentLoader,
                 @NotNull2 @BackgroundExecutor final ListeningExecutorService executor,
                 @NotNull2 final ControlCenterService2 controlCenterService) {
        super(headerBar, contentLoader, executor, controlCenterService, VIEW_NAME, VIEW_NAME);
    }

    /**
     * Every user that is logged in may open the dashboard.
     */
    @Override
    protected boolean mayOpen(@NotNull2 final String username) {
        return true;
    }
}
