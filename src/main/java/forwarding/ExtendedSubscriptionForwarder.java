/*
 * Handles the replication of one added message to a client queue. Before dispatching, it draws a
 * new id from the IdGenerator for the message's sequence key and attaches both the generator and
 * the id to the message. The message is then dispatched with the request's retained flag, expiry,
 * target, filter and shared flag, and the dispatcher's Void future is returned.
 */
package forwarding;

import app.request.VoidRequestHandler;
import app.request2.QueueAddReplicationRequest;
import annotation.NotNull2;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import queue.ClientSubscriptionReader;
import sequence.IdGenerator;
import message.Message;
import config.ClusterConfiguration;
import config.ConfigLoader;
import cluster.ClusterConfig;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedSubscriptionForwarder extends VoidRequestHandler<QueueAddReplicationRequest> {
    private static final Logger logger = LoggerFactory.getLogger(ExtendedSubscriptionForwarder.class);

    /**
     * Despite its type name, it is used here only to dispatch messages into queues.
     */
    @NotNull2
    private final ClientSubscriptionReader subscriptionDispatcher;
    /**
     * Shared by every request this handler serves; each message gets its id from it.
     */
    @NotNull2
    private final IdGenerator idGenerator;

    @Inject
    protected ExtendedSubscriptionForwarder(@ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
                                            @SecondaryQueue @NotNull2 final ClusterConfig secondaryClusterConfig,
                                            @NotNull2 final ClusterConfiguration clusterConfiguration,
                                            @NotNull2 final ConfigLoader configLoader,
                                            @NotNull2 final ClientSubscriptionReader subscriptionDispatcher,
                                            @NotNull2 final IdGenerator idGenerator) {

        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(),
                logger, MoreExecutors.directExecutor());
        this.subscriptionDispatcher = subscriptionDispatcher;
        this.idGenerator = idGenerator;
    }


    @NotNull2
    public ListenableFuture<Void> buildResponse(@NotNull2 final QueueAddReplicationRequest request,
                                          @NotNull2 final String senderId) {
        final Message message = request.getMessage();
        // Any id the message arrived with is replaced by the one drawn here for its sequence key.
        final long id = idGenerator.nextId(message.getSequenceKey(), 1L);
        // The message object from the request is changed in place. The generator and id are set
        // before dispatch, so the dispatcher already sees the new id.
        message.setIdGenerator(idGenerator);
        message.setId(id);
        // The sender id isn't used; all targeting comes from the request fields.
        return subscriptionDispatcher.dispatch(request.getQueueId(), request.isRetained(), message,
                request.getExpiry(), request.getTarget(), request.getFilter(), request.isShared());
    }
}
