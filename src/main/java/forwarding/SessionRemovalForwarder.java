/*
 * Handles a pubrel request on a client queue. If the request carries an acknowledged value, the
 * pubrel for its packet id is updated with that value; otherwise the pubrel is removed. Either
 * way, the store's Void future is returned, and getResponseType declares Void to the base handler.
 */
package forwarding;

import app.request.ExecutorRequestHandler;
import app.request2.QueuePubrelRequest;
import annotation.NotNull2;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import queue.ClientSubscriptionReader;
import config.ClusterConfiguration;
import config.ConfigLoader;
import cluster.ClusterConfig;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionRemovalForwarder extends ExecutorRequestHandler<QueuePubrelRequest, Void> {

    private static final Logger logger = LoggerFactory.getLogger(SessionRemovalForwarder.class);

    @NotNull2
    private final ClientSubscriptionReader clientDataQuery;

    @Inject
    protected SessionRemovalForwarder(@ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
                                      @SecondaryQueue @NotNull2 final ClusterConfig secondaryClusterConfig,
                                      @NotNull2 final ClusterConfiguration clusterConfiguration,
                                      @NotNull2 final ConfigLoader configLoader,
                                      @NotNull2 final ClientSubscriptionReader clientDataQuery) {

        // As in the other handlers, the replica count is fixed at construction and callbacks use
        // the direct executor.
        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), logger,
                MoreExecutors.directExecutor());
        this.clientDataQuery = clientDataQuery;
    }

    @Override
    @NotNull2
    protected Class<Void> getResponseType() {
        // Has to agree with the Void type argument of the class and with both futures
        // buildResponse can return.
        return Void.class;
    }

    @NotNull2
    public ListenableFuture<Void> buildResponse(
            @NotNull2 final QueuePubrelRequest request, @NotNull2 final String senderId) {
        // Any non-null acknowledged value selects the update path; null alone means removal. Only
        // one of the two store calls is ever made per request.
        if (request.getAcknowledged() != null) {
            return clientDataQuery.updatePubrel(request.getQueueId(), request.getPacketId(),
                    request.getAcknowledged());
        }
        // The sender id is ignored on both paths; the queue id and packet id alone pick the entry.
        return clientDataQuery.removePubrel(request.getQueueId(), request.getPacketId());
    }
}
