/*
 * Serves a pubrel replication request by passing its queue id, packet id, group and filter to the
 * replication service and returning that service's future as the reply. The keyed and plain entry
 * points both cast the request and call the same method.
 */
package forwarding;

import app.request.VoidRequestHandler;
import app.request2.QueuePubrelReplicationRequest;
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

public class PublishHandler extends VoidRequestHandler {

    private static final Logger log = LoggerFactory.getLogger(PublishHandler.class);
    @NotNull
    private final ReplicationService delegate;

    @Inject
    protected PublishHandler(@ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
                             @SecondaryQueue @NotNull ClusterConfig secondaryQueueConfig,
                             @NotNull ClusterConfiguration clusterConfiguration,
                             @NotNull ConfigLoader configLoader,
                             @NotNull ReplicationService delegate) {
        // The replica count is read from the loaded config when the handler is built. The direct
        // executor runs callbacks on the thread that completes the future.
        super(clusterConfig, secondaryQueueConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), log, MoreExecutors.directExecutor());
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> publish(@NotNull QueuePubrelReplicationRequest request, @NotNull String version) {
        // The four values are passed by position, so they must keep the service's parameter order.
        // Its future is returned unchanged, so a service failure fails the reply.
        return delegate.replicatePubrel(request.getQueueId(), request.getPacketId(), request.getGroup(), request.getFilter());
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest keyedRequest, @NotNull String version) {
        // A request of any other type throws ClassCastException before replication is attempted.
        return publish((QueuePubrelReplicationRequest) keyedRequest, version);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String version) {
        // Same path as buildResponse, for requests that carry no key.
        return publish((QueuePubrelReplicationRequest) request, version);
    }
}
