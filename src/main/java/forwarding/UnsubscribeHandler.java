/*
 * Serves a remove-in-flight-marker replication request by passing its queue id, marker id and
 * filter to the replication service and returning the service's future as the reply. The keyed and
 * plain entry points both cast the request and reach the same method.
 */
package forwarding;

import app.request.VoidRequestHandler;
import app.request2.QueueRemoveInFlightMarkerReplicationRequest;
import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import replication.ReplicationService;
import request.KeyedRequest;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsubscribeHandler extends VoidRequestHandler {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(UnsubscribeHandler.class);
    @NotNull
    private final ReplicationService delegate;

    @Inject
    protected UnsubscribeHandler(@ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
                                 @SecondaryQueue @NotNull ClusterConfig secondaryQueueConfig,
                                 @NotNull ClusterConfiguration clusterConfiguration,
                                 @NotNull ConfigLoader configLoader,
                                 @NotNull ReplicationService delegate) {
        // The replica count is read from the loaded config when the handler is built. The direct
        // executor keeps callbacks on the thread that completes the future.
        super(clusterConfig, secondaryQueueConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), log, MoreExecutors.directExecutor());
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> unsubscribe(@NotNull QueueRemoveInFlightMarkerReplicationRequest request, @NotNull String version) {
        // Only these three fields are forwarded, and they are passed by position. The service's
        // future is returned as is, so a failed replication fails the reply.
        return delegate.replicateRemoveInFlightMarker(request.getQueueId(), request.getMarkerId(), request.getFilter());
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest keyedRequest, @NotNull String version) {
        // A request that is not this type throws ClassCastException before the service is called.
        return unsubscribe((QueueRemoveInFlightMarkerReplicationRequest) keyedRequest, version);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String version) {
        // Same path as buildResponse, for requests without a key.
        return unsubscribe((QueueRemoveInFlightMarkerReplicationRequest) request, version);
    }
}
