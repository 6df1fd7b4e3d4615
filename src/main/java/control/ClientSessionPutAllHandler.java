/*
 * Applies every session of a hand-over batch through ClientSessions.replicated, the same path
 * single replication requests take, then acknowledges once. No ownership check runs here, so each
 * session in the batch is applied whatever its id.
 */
package control;

import annotation.NotNull2;
import app.request.RequestReceiver;
import client.request.ClientSessionPutAllRequest;
import client.request.ClientSessionReplicationRequest;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import response.ResponseListener;
import session.ClientSessions;

import javax.inject.Inject;

/**
 * Takes the client sessions that another node hands over to this one, keeping the newer state of
 * each.
 */
@LazySingleton
public class ClientSessionPutAllHandler implements RequestReceiver<ClientSessionPutAllRequest> {

    private final ClientSessions sessions;

    @Inject
    public ClientSessionPutAllHandler(final ClientSessions sessions) {
        this.sessions = sessions;
    }

    @Override
    public void receive(@NotNull2 final ClientSessionPutAllRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // Sessions are applied one by one in the batch's order; an empty batch is acknowledged at
        // once.
        for (final ClientSessionReplicationRequest session : request.getSessions()) {
            sessions.replicated(session);
        }
        responseListener.acknowledge();
    }
}
