/*
 * Handles a request to remove an in-flight marker from a client queue. buildResponse passes the
 * queue id and marker id to removeMarker and returns its Void future. getResponseType declares
 * Void as the reply type to the base handler.
 */
package forwarding;

import app.request.ExecutorRequestHandler;
import app.request2.QueueInFlightMarkerRemoveRequest;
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

public class ClientRemovalForwarder extends ExecutorRequestHandler<QueueInFlightMarkerRemoveRequest, Void> {

    @NotNull2
    private static final Logger logger = LoggerFactory.getLogger(ClientRemovalForwarder.class);

    @NotNull2
    private final ClientSubscriptionReader clientDataQuery;

    @Inject
    protected ClientRemovalForwarder(@ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
                                     @SecondaryQueue @NotNull2 final ClusterConfig secondaryClusterConfig,
                                     @NotNull2 final ClusterConfiguration clusterConfiguration,
                                     @NotNull2 final ConfigLoader configLoader,
                                     @NotNull2 final ClientSubscriptionReader clientDataQuery) {

        // The replica count from the loaded config is read once here; callbacks use the direct
        // executor, running on the completing thread.
        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), logger,
                MoreExecutors.directExecutor());
        this.clientDataQuery = clientDataQuery;
    }

    @Override
    @NotNull2
    protected Class<Void> getResponseType() {
        // Must agree with the Void type argument of the class and of the future returned below.
        return Void.class;
    }

    @NotNull2
    public ListenableFuture<Void> buildResponse(
            @NotNull2 final QueueInFlightMarkerRemoveRequest request, @NotNull2 final String senderId) {
        // The sender id plays no part; success or failure of the removal is carried only by the
        // returned future.
        return clientDataQuery.removeMarker(request.getQueueId(), request.getMarkerId());
    }
}
