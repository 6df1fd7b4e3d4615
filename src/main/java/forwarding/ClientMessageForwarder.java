/*
 * On a queue-clear replication request, clears messages of the named queue through the dispatcher,
 * using the request's shared flag and filter, and returns the dispatcher's Void future. It is
 * built on VoidRequestHandler with the same cluster configs, cluster configuration, replica count,
 * logger and direct executor as the other handlers. Unlike the ExecutorRequestHandler subclasses,
 * it declares no getResponseType of its own.
 */
package forwarding;

import app.request.VoidRequestHandler;
import app.request2.QueueClearReplicationRequest;
import annotation.NotNull2;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import queue.ClientMessageDispatcher;
import config.ClusterConfiguration;
import config.ConfigLoader;
import cluster.ClusterConfig;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientMessageForwarder extends VoidRequestHandler<QueueClearReplicationRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientMessageForwarder.class);

    @NotNull2
    private final ClientMessageDispatcher clientMessageDispatcher;

    @Inject
    public ClientMessageForwarder(@ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
                                  @SecondaryQueue @NotNull2 final ClusterConfig secondaryClusterConfig,
                                  @NotNull2 final ClusterConfiguration clusterConfiguration,
                                  @NotNull2 final ConfigLoader configLoader,
                                  @NotNull2 final ClientMessageDispatcher clientMessageDispatcher) {

        // The replica count is taken from the loaded config once, at construction.
        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(),
                logger, MoreExecutors.directExecutor());
        this.clientMessageDispatcher = clientMessageDispatcher;
    }

    /**
     * The sender id is ignored; the clear counts as done when the returned future completes, and a
     * failure of the dispatcher shows up as a failed future.
     */
    @NotNull2
    public ListenableFuture<Void> buildResponse(@NotNull2 final QueueClearReplicationRequest request,
                                          @NotNull2 final String senderId) {
        return clientMessageDispatcher.clearMessages(request.getQueueId(), request.isShared(), request.getFilter());
    }

}
