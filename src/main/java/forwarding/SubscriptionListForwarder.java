/*
 * Batched form of the single-message add handler. Each message in the request's list gets its own
 * id from the IdGenerator for its sequence key and has the generator attached. The whole list then
 * goes to the dispatcher in one dispatchAll call with the retained and persistent flags. The
 * resulting Void future is returned, and getResponseType declares Void.
 */
package forwarding;

import app.request.ExecutorRequestHandler;
import app.request2.QueueBatchedAddRequest;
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

public class SubscriptionListForwarder extends ExecutorRequestHandler<QueueBatchedAddRequest, Void> {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionListForwarder.class);

    @NotNull2
    private final ClientSubscriptionReader subscriptionDispatcher;
    /**
     * One generator serves every message of every request this handler processes.
     */
    @NotNull2
    private final IdGenerator idGenerator;

    @Inject
    protected SubscriptionListForwarder(@ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
                                        @SecondaryQueue @NotNull2 final ClusterConfig secondaryClusterConfig,
                                        @NotNull2 final ClusterConfiguration clusterConfiguration,
                                        @NotNull2 final ConfigLoader configLoader,
                                        @NotNull2 final ClientSubscriptionReader subscriptionDispatcher,
                                        @NotNull2 final IdGenerator idGenerator) {

        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), logger,
                MoreExecutors.directExecutor());
        this.subscriptionDispatcher = subscriptionDispatcher;
        this.idGenerator = idGenerator;
    }

    @Override
    protected Class getResponseType() {
        return Void.class;
    }

    @NotNull2
    public ListenableFuture<Void> buildResponse(@NotNull2 final QueueBatchedAddRequest request,
                                          @NotNull2 final String senderId) {
        // The request's list is changed in place and then passed on as the same object.
        final List<Message> messages = request.getMessages();
        // Ids are drawn in list order, one nextId call per message. An empty list draws no ids and
        // dispatches an empty list.
        for (final Message message : messages) {
            final long id = idGenerator.nextId(message.getSequenceKey(), 1L);
            message.setIdGenerator(idGenerator);
            message.setId(id);
        }
        // dispatchAll receives only the queue id, retained flag, message list and persistent flag;
        // no shared flag is passed here, unlike the single-message variant.
        return subscriptionDispatcher.dispatchAll(request.getQueueId(), request.isRetained(), messages,
                request.isPersistent());
    }
}
