package app.dashboard;

import request.Request;

/**
 * Stateless request; the private constructor keeps INSTANCE the only one.
 */
public class DashboardCaltaRelGetRequest implements Request {

    public static final DashboardCaltaRelGetRequest INSTANCE = new DashboardCaltaRelGetRequest();

    private DashboardCaltaRelGetRequest() {
    }

    @Override
    public String getName() {
        return "DashboardCaltaRelGetRequest";
    }
}
