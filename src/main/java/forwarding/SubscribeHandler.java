/*
 * Serves a remove-all-Qos0-messages replication request by passing its queue id, shared flag and
 * filter to the replication service and returning that service's future as the reply. Keyed and
 * plain requests are both cast and sent into the same method.
 */
package forwarding;

import app.request.VoidRequestHandler;
import app.request2.QueueRemoveAllQos0MessageReplicationRequest;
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
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribeHandler
        extends VoidRequestHandler
{
    private static final Logger log = LoggerFactory.getLogger(SubscribeHandler.class);
    @NotNull
    private final ReplicationService delegate;

    @Inject
    public SubscribeHandler(@ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
                            @SecondaryQueue @NotNull ClusterConfig secondaryQueueConfig,
                            @NotNull ClusterConfiguration clusterConfiguration,
                            @NotNull ConfigLoader configLoader,
                            @NotNull ReplicationService delegate)
    {
        // The replica count comes from the loaded config at construction. The direct executor
        // means callbacks run on whichever thread completes the future.
        super(clusterConfig, secondaryQueueConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), log, MoreExecutors.directExecutor());
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> subscribe(@NotNull QueueRemoveAllQos0MessageReplicationRequest request, @NotNull String version)
    {
        // The shared flag is passed straight through along with the queue id and the filter. The
        // service's future is returned unchanged, so a failed replication fails the reply.
        return delegate.replicateRemoveAllQos0Messages(request.getQueueId(), request.isShared(), request.getFilter());
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest keyedRequest, @NotNull String version)
    {
        // A request of any other type throws ClassCastException before the service is called.
        return subscribe((QueueRemoveAllQos0MessageReplicationRequest) keyedRequest, version);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String version)
    {
        // Same path as buildResponse, for requests without a key.
        return subscribe((QueueRemoveAllQos0MessageReplicationRequest) request, version);
    }
}
