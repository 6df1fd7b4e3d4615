/*
 * Serves an in-flight messages request by reading messages from a client queue. The read starts at
 * the request's message id and is bounded by its limit, and the result comes back as an
 * ImmutableList. The base handler gets both cluster configs, the cluster configuration, the
 * configured replica count, this class's logger and a direct executor. buildResponse only supplies
 * the future of the result, and getResponseType declares its type.
 */
package forwarding;

import app.request.ExecutorRequestHandler;
import app.request2.InflightMessagesRequest;
import annotation.NotNull2;
import message.Message;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import queue.ClientSubscriptionReader;
import serialization.MessageListTypes;
import config.ClusterConfiguration;
import config.ConfigLoader;
import cluster.ClusterConfig;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientListForwarder extends ExecutorRequestHandler<InflightMessagesRequest, ImmutableList<Message>> {

    private static final Logger logger = LoggerFactory.getLogger(ClientListForwarder.class);

    /**
     * The only collaborator this class adds to the base handler; every query goes through it.
     */
    @NotNull2
    private final ClientSubscriptionReader clientDataQuery;

    @Inject
    protected ClientListForwarder(@ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
                                  @SecondaryQueue @NotNull2 final ClusterConfig secondaryClusterConfig,
                                  @NotNull2 final ClusterConfiguration clusterConfiguration,
                                  @NotNull2 final ConfigLoader configLoader,
                                  @NotNull2 final ClientSubscriptionReader clientDataQuery) {

        // The replica count is read once here, so a later change to the loaded config isn't seen
        // by this instance. With the direct executor, callbacks run on the thread that completes
        // the future.
        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), logger,
                MoreExecutors.directExecutor());
        this.clientDataQuery = clientDataQuery;
    }

    @Override
    @NotNull2
    protected Class<ImmutableList<Message>> getResponseType() {
        // The declared reply type is an ImmutableList of Message and has to match what
        // buildResponse returns.
        return MessageListTypes.messageListClass();
    }

    /**
     * Returns the query's future unchanged; the sender id isn't used, and any failure of the query
     * surfaces as a failed future.
     */
    @NotNull2
    public ListenableFuture<ImmutableList<Message>> buildResponse(
            @NotNull2 final InflightMessagesRequest request, @NotNull2 final String senderId) {
        return clientDataQuery.queryClientData(request.getQueueId(),
                request.getMessageId(), request.getLimit());
    }
}
