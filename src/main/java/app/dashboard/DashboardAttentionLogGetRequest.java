/*
 * A stateless request whose private constructor leaves INSTANCE as its only object; getName
 * returns the class's own simple name.
 */
package app.dashboard;

import request.Request;

public class DashboardAttentionLogGetRequest implements Request {

    public static final DashboardAttentionLogGetRequest INSTANCE = new DashboardAttentionLogGetRequest();

    private DashboardAttentionLogGetRequest() {
    }

    @Override
    public String getName() {
        return "DashboardAttentionLogGetRequest";
    }
}
