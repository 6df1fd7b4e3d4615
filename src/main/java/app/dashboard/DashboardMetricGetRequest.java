/*
 * A stateless request with one shared instance; the private constructor keeps INSTANCE the only
 * object, so callers reuse it rather than create new ones.
 */
package app.dashboard;

import request.Request;

public class DashboardMetricGetRequest implements Request {

    public static final DashboardMetricGetRequest INSTANCE = new DashboardMetricGetRequest();

    private DashboardMetricGetRequest() {
    }

    @Override
    public String getName() {
        return "DashboardMetricGetRequest";
    }
}
