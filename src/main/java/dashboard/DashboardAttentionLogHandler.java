package dashboard;

import alarm.Alarm;
import annotation.NotNull2;
import app.dashboard.DashboardAttentionLogGetRequest;
import app.request.RequestReceiver;
import response.ResponseListener;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers the dashboard of any node with the alarms of this node's attention log: an empty list
 * while the log holds none.
 */
public class DashboardAttentionLogHandler implements RequestReceiver<DashboardAttentionLogGetRequest> {

    private final DashboardSnapshot snapshot;

    @Inject
    public DashboardAttentionLogHandler(final DashboardSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public void receive(@NotNull2 final DashboardAttentionLogGetRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        final List<Alarm> alarms = snapshot.getAlarms2();
        responseListener.respondOk(alarms == null ? new ArrayList<>() : new ArrayList<>(alarms));
    }
}
