/*
 * Serves a remove replication request by passing its queue id, packet id, group and filter to the
 * replication service and returning the service's future as the reply. Keyed and plain requests
 * both reach the same method through a cast, so they behave the same.
 */
package forwarding;

import app.request.VoidRequestHandler;
import app.request2.QueueRemoveReplicationRequest;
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

public class BindQueueHandler extends VoidRequestHandler {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(BindQueueHandler.class);
    @NotNull
    private final ReplicationService delegate;

    @Inject
    protected BindQueueHandler(@ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
                               @SecondaryQueue @NotNull ClusterConfig secondaryQueueConfig,
                               @NotNull ClusterConfiguration clusterConfiguration,
                               @NotNull ConfigLoader configLoader,
                               @NotNull ReplicationService delegate) {
        // The replica count comes from the loaded config at construction. The direct executor
        // means follow-up callbacks run on the thread that completes the future.
        super(clusterConfig, secondaryQueueConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), log, MoreExecutors.directExecutor());
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> bindQueue(@NotNull QueueRemoveReplicationRequest request, @NotNull String version) {
        // The four values are passed by position and must stay in the service's parameter order.
        // Its future is returned unchanged, so a service failure fails the reply.
        return delegate.replicateRemove(request.getQueueId(), request.getPacketId(), request.getGroup(), request.getFilter());
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest keyedRequest, @NotNull String version) {
        // A request that is not this type throws ClassCastException before any replication starts.
        return bindQueue((QueueRemoveReplicationRequest) keyedRequest, version);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String version) {
        // Same path as buildResponse, for requests without a key.
        return bindQueue((QueueRemoveReplicationRequest) request, version);
    }
}
