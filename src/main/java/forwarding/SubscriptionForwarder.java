/*
 * Handles a request to add one message to a client queue. A new id is drawn from the IdGenerator
 * for the message's sequence key and written, with the generator, onto the message. The message is
 * then dispatched with the request's retained, persistent and shared flags, and the dispatcher's
 * Void future is returned. Unlike the replication variant, no expiry, target or filter is passed.
 */
package forwarding;

import app.request.ExecutorRequestHandler;
import app.request2.QueueAddRequest;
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

public class SubscriptionForwarder extends ExecutorRequestHandler<QueueAddRequest, Void> {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionForwarder.class);

    /**
     * Despite its type name, it is used here only to dispatch messages into queues.
     */
    @NotNull2
    private final ClientSubscriptionReader subscriptionDispatcher;
    /**
     * Shared by all requests this handler serves; every message gets its id from it.
     */
    @NotNull2
    private final IdGenerator idGenerator;

    @Inject
    protected SubscriptionForwarder(@ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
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
    public ListenableFuture<Void> buildResponse(@NotNull2 final QueueAddRequest request,
                                          @NotNull2 final String senderId) {
        final Message message = request.getMessage();
        // Any id the message arrived with is replaced. Generator and id are both set before
        // dispatch, so the dispatcher sees the new id.
        final long id = idGenerator.nextId(message.getSequenceKey(), 1L);
        message.setIdGenerator(idGenerator);
        message.setId(id);
        // The sender id isn't used; the queue id and flags come from the request.
        return subscriptionDispatcher.dispatch(request.getQueueId(), request.isRetained(), message,
                request.isPersistent(), request.isShared());
    }
}
