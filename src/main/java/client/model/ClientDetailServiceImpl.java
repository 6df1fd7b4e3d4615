/*
 * Looks up a client's details across the cluster in two steps. getClientDetails asks the node that
 * owns the client id for the session wrapper and returns a future of its own, which a callback
 * given this service settles. fetchDetails asks the owner of a second client id, the session's,
 * for the session with its connection. Both requests pass through the same retrying transform.
 */
package client.model;

import app.cluster.transport.ClusterCommunicationService;
import app.futures.FutureUtils;
import app.retry.ResponseAwaitingRetry;
import client.callbacks.ClientDetailCallback;
import client.request.ClientDetailConnectionGetRequest;
import client.request.ClientDetailSessionGetRequest;
import cluster.ClusterConfig;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import qualifier.ClusterConfigQualifier;

import javax.inject.Inject;

/**
 * Asks the node that owns a client's session for it, and then, for a connected client, for the
 * details of its connection.
 */
@LazySingleton
public class ClientDetailServiceImpl implements ClientDetailService {

    private final ClusterCommunicationService communicationService;
    private final ClusterConfig clusterConfig;

    @Inject
    public ClientDetailServiceImpl(final ClusterCommunicationService communicationService,
                                   @ClusterConfigQualifier final ClusterConfig clusterConfig) {
        this.communicationService = communicationService;
        this.clusterConfig = clusterConfig;
    }

    @Override
    public ListenableFuture<ClientDetails> getClientDetails(final String clientId) {
        final SettableFuture<ClientDetails> future = SettableFuture.create();
        // The owner comes from the cluster configuration's mapping of the client id, so the
        // request goes to that one node rather than to all.
        final ListenableFuture<ClientDetailSessionWrapper> session = communicationService
                .openQueue(new ClientDetailSessionGetRequest(clientId), clusterConfig.getOwner(clientId), ClientDetailSessionWrapper.class)
                .transform(new ResponseAwaitingRetry<>(ClientDetailSessionWrapper.class));
        // The returned future is not the request's own: only the callback holds it to set it, so
        // both the session answer and a failed lookup reach the caller through that callback.
        FutureUtils.addCallback(session, new ClientDetailCallback(future, clientId, this));
        return future;
    }

    @Override
    public ListenableFuture<ClientSession> fetchDetails(final String clientId, final String sessionClientId) {
        // The request names clientId but is routed by sessionClientId, so the node owning the
        // session answers even where the two ids differ.
        return communicationService
                .openQueue(new ClientDetailConnectionGetRequest(clientId), clusterConfig.getOwner(sessionClientId), ClientSession.class)
                .transform(new ResponseAwaitingRetry<>(ClientSession.class));
    }
}
