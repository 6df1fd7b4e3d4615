/*
 * Serves a shared remove replication request by passing its queue id, subscription and filter to
 * the replication service and returning the service's future as the reply. Both base-class entry
 * points cast the request and call one method, so keyed and plain requests behave alike.
 */
package forwarding;

import app.request.VoidRequestHandler;
import app.request2.QueueSharedRemoveReplicationRequest;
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

public class UnbindQueueHandler extends VoidRequestHandler {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(UnbindQueueHandler.class);
    @NotNull
    private final ReplicationService delegate;

    @Inject
    protected UnbindQueueHandler(@ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
                                 @SecondaryQueue @NotNull ClusterConfig secondaryQueueConfig,
                                 @NotNull ClusterConfiguration clusterConfiguration,
                                 @NotNull ConfigLoader configLoader,
                                 @NotNull ReplicationService delegate) {
        // This handler gets Guava's direct executor service rather than a plain direct executor.
        // Tasks still run on the calling thread, but the object is an ExecutorService and can be
        // shut down.
        super(clusterConfig, secondaryQueueConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), log, MoreExecutors.newDirectExecutorService());
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> unbindQueue(@NotNull QueueSharedRemoveReplicationRequest request, @NotNull String version) {
        // The three values are passed by position in the service's parameter order. A failure of
        // the returned future fails the reply.
        return delegate.replicateSharedRemove(request.getQueueId(), request.getSubscription(), request.getFilter());
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest keyedRequest, @NotNull String version) {
        // A request of any other type throws ClassCastException before replication starts.
        return unbindQueue((QueueSharedRemoveReplicationRequest) keyedRequest, version);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String version) {
        // Same path as buildResponse, for requests that carry no key.
        return unbindQueue((QueueSharedRemoveReplicationRequest) request, version);
    }
}
