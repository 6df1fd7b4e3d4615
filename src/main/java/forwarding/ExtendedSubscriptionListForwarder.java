/*
 * Batched form of the single-message replication handler. Each message in the request's list gets
 * its own id from the IdGenerator for its sequence key and has the generator attached. The whole
 * list is then dispatched in one dispatchAll call with the request's retained flag, expiry,
 * target, filter and shared flag, and the dispatcher's Void future is returned.
 */
package forwarding;

import app.request.VoidRequestHandler;
import app.request2.QueueBatchedAddReplicationRequest;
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

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedSubscriptionListForwarder extends VoidRequestHandler<QueueBatchedAddReplicationRequest> {


    private static final Logger logger = LoggerFactory.getLogger(ExtendedSubscriptionListForwarder.class);

    @NotNull2
    private final ClientSubscriptionReader subscriptionDispatcher;
    /**
     * One generator serves every message of every request this handler processes.
     */
    @NotNull2
    private final IdGenerator idGenerator;

    @Inject
    protected ExtendedSubscriptionListForwarder(@ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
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
    public ListenableFuture<Void> buildResponse(@NotNull2 final QueueBatchedAddReplicationRequest request,
                                          @NotNull2 final String senderId) {
        // The list from the request is changed in place and then passed on as the same object.
        final List<Message> messages = request.getMessages();
        // Ids are drawn in list order. For messages A then B, A gets the result of the first
        // nextId call and B the second. An empty list draws no ids and dispatches an empty list.
        for (final Message message : messages) {
            final long id = idGenerator.nextId(message.getSequenceKey(), 1L);
            message.setIdGenerator(idGenerator);
            message.setId(id);
        }
        // Dispatch starts only after every message has its id, so no message goes out without one.
        return subscriptionDispatcher.dispatchAll(request.getQueueId(), request.isRetained(), messages,
                request.getExpiry(), request.getTarget(), request.getFilter(), request.isShared());
    }
}
