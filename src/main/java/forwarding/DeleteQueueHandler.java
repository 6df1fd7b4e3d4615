/*
 * Serves a shared remove request by passing its queue id and subscription to the client
 * subscription reader and returning that future as the reply. The declared response type is Void.
 * Both entry points cast the request and call one method, so keyed and plain requests are handled
 * the same way.
 */
package forwarding;

import app.request.ExecutorRequestHandler;
import app.request2.QueueSharedRemoveRequest;
import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import queue.ClientSubscriptionReader;
import request.KeyedRequest;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteQueueHandler
        extends ExecutorRequestHandler
{

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(DeleteQueueHandler.class);
    @NotNull
    private final ClientSubscriptionReader delegate;

    @Inject
    protected DeleteQueueHandler(@ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
                                 @SecondaryQueue @NotNull ClusterConfig secondaryQueueConfig,
                                 @NotNull ClusterConfiguration clusterConfiguration,
                                 @NotNull ConfigLoader configLoader,
                                 @NotNull ClientSubscriptionReader delegate)
    {
        // The replica count comes from the loaded config at construction. The direct executor
        // means callbacks run on whichever thread completes the future.
        super(clusterConfig, secondaryQueueConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), log, MoreExecutors.directExecutor());
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> deleteQueue(@NotNull QueueSharedRemoveRequest request, @NotNull String version)
    {
        // Only the queue id and the subscription are forwarded. The reader's future is returned
        // unchanged, so a removal failure fails the reply.
        return delegate.removeShared(request.getQueueId(), request.getSubscription());
    }

    @Override
    @NotNull
    protected Class<Void> getResponseType()
    {
        // Matches the Void future that deleteQueue returns.
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest keyedRequest, @NotNull String version)
    {
        // A request that is not this type throws ClassCastException here, before any removal.
        return deleteQueue((QueueSharedRemoveRequest) keyedRequest, version);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String version)
    {
        // Same path as buildResponse, for requests without a key.
        return deleteQueue((QueueSharedRemoveRequest) request, version);
    }
}
