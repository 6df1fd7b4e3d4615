package bootstrap;

import dashboard.DashboardService;

import javax.inject.Inject;

/**
 * Starts, when the node starts, the background work of the Control Center that runs on a schedule:
 * the updates of the dashboard.
 */
public class EagerBootstrap {

    @Inject
    public EagerBootstrap(final DashboardService dashboardService) {
        dashboardService.start();
    }
}
