/*
 * Serves a read-new replication request by passing its fields to the replication service and
 * returning that service's future as the reply. Both base-class entry points cast the incoming
 * request and call the same method, so keyed and plain requests take one path.
 */
package forwarding;

import app.request.VoidRequestHandler;
import app.request2.QueueReadNewReplicationRequest;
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

public class BatchPublishHandler extends VoidRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(BatchPublishHandler.class);
    @NotNull
    private final ReplicationService delegate;

    @Inject
    public BatchPublishHandler(@ClusterConfigQualifier @NotNull ClusterConfig clusterConfig, @SecondaryQueue @NotNull ClusterConfig secondaryQueueConfig, @NotNull ClusterConfiguration clusterConfiguration, @NotNull ConfigLoader configLoader, @NotNull ReplicationService delegate) {
        // The replica count is read from the loaded config when the handler is built. The direct
        // executor runs callbacks on whichever thread completes the future, with no hand-off.
        super(clusterConfig, secondaryQueueConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), log, MoreExecutors.directExecutor());
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> publishBatch(@NotNull QueueReadNewReplicationRequest request, @NotNull String version) {
        // Seven request fields are passed by position, so their order must match the service
        // method's parameters. The service's future is returned as is, so a failed replication
        // fails the reply.
        return delegate.replicateReadNew(request.getQueueId(), request.isNewOnly(), request.getMessageIds(), request.getTopics(), request.getFilters(), request.getOptions(), request.getGroup());
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest keyedRequest, @NotNull String version) {
        // A request of any other type throws ClassCastException here, before the service is
        // called.
        return publishBatch((QueueReadNewReplicationRequest) keyedRequest, version);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String version) {
        // Same path as buildResponse, for requests that arrive without a key.
        return publishBatch((QueueReadNewReplicationRequest) request, version);
    }
}
