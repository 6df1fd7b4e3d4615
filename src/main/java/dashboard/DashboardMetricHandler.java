/*
 * Answers a dashboard metric request with the status that DashboardSnapshot currently gives,
 * ignoring the request's content and its sender.
 */
package dashboard;

import annotation.NotNull2;
import app.dashboard.DashboardMetricGetRequest;
import app.request.RequestReceiver;
import response.ResponseListener;

import javax.inject.Inject;

/**
 * Answers the dashboard of any node with the status of this node.
 */
public class DashboardMetricHandler implements RequestReceiver<DashboardMetricGetRequest> {

    private final DashboardSnapshot snapshot;

    @Inject
    public DashboardMetricHandler(final DashboardSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public void receive(@NotNull2 final DashboardMetricGetRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // The status is fetched per request, so each answer reflects what the snapshot holds at
        // that moment; no check of who asks is made.
        responseListener.respondOk(snapshot.getNodeStatus());
    }
}
