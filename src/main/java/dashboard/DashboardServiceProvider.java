/*
 * Supplies the dashboard data source through an injected Provider. get and getDashboard both
 * delegate to it, so each call returns whatever that provider supplies, with no caching here.
 */
package dashboard;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DashboardServiceProvider implements Provider<DashboardDataSource> {

    private final Provider<DashboardDataSource> dashboardProvider;

    @Inject
    public DashboardServiceProvider(final Provider<DashboardDataSource> dashboardProvider) {
        this.dashboardProvider = dashboardProvider;
    }

    public DashboardDataSource getDashboard() {
        return dashboardProvider.get();
    }

    @Override
    public DashboardDataSource get() {
        return getDashboard();
    }
}
