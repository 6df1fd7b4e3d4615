package dashboard;

import app.dashboard.DashboardAttentionLogGetRequest;
import app.dashboard.DashboardMetricGetRequest;
import app.license.LicenseInformationHandler;
import app.license.LicenseInformationRequest;
import core.RequestReceiverModule;

/**
 * The receivers of the requests that the dashboard of each node sends to every node: its status,
 * its alarms and its licence.
 */
public class DashboardModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        receivers().addBinding(DashboardMetricGetRequest.class).to(DashboardMetricHandler.class);
        receivers().addBinding(DashboardAttentionLogGetRequest.class).to(DashboardAttentionLogHandler.class);
        receivers().addBinding(LicenseInformationRequest.class).to(LicenseInformationHandler.class);
    }
}
