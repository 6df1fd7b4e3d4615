/*
 * Serves a new-messages request by querying the client queue for the requested message ids. At the
 * same time, the cluster service compares the sender's version with "4.1.0". Both futures are
 * joined, and the combined future yields the query result. The only exception is when that result
 * is null and the comparison is negative: then an empty list is returned instead of null.
 */
package forwarding;

import app.request.ExecutorRequestHandler;
import app.request2.NewMessagesRequest;
import annotation.NotNull2;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import queue.ClientSubscriptionReader;
import message.Message;
import serialization.MessageListTypes;
import config.ClusterConfiguration;
import config.ConfigLoader;
import cluster.ClusterConfig;
import persistence.retained.ClusterService;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientListWithVersionForwarder extends ExecutorRequestHandler<NewMessagesRequest, ImmutableList<Message>> {


    private static final Logger logger = LoggerFactory.getLogger(ClientListWithVersionForwarder.class);

    @NotNull2
    private final ClientSubscriptionReader clientDataQuery;

    /**
     * Used only to compare the requesting node's version; its result decides whether a null query
     * result becomes an empty list.
     */
    @NotNull2
    private final ClusterService clusterService;

    @Inject
    protected ClientListWithVersionForwarder(@ClusterConfigQualifier @NotNull2 final ClusterConfig clusterConfig,
                                             @SecondaryQueue @NotNull2 final ClusterConfig secondaryClusterConfig,
                                             @NotNull2 final ClusterConfiguration clusterConfiguration,
                                             @NotNull2 final ConfigLoader configLoader,
                                             @NotNull2 final ClientSubscriptionReader clientDataQuery,
                                             @NotNull2 final ClusterService clusterService) {

        super(clusterConfig, secondaryClusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), logger,
                MoreExecutors.directExecutor());
        this.clientDataQuery = clientDataQuery;
        this.clusterService = clusterService;
    }

    @Override
    @NotNull2
    protected Class<ImmutableList<Message>> getResponseType() {
        return MessageListTypes.messageListClass();
    }

    @NotNull2
    public ListenableFuture<ImmutableList<Message>> buildResponse(
            @NotNull2 final NewMessagesRequest request, @NotNull2 final String senderId) {
        // The two queries are started before either is awaited, so they can run at the same time.
        final ListenableFuture<ImmutableList<Message>> clientDataFuture = clientDataQuery.queryClientData(request.getQueueId(),
                false, request.getMessageIds(), request.getMessageId(), null);
        // The comparison runs on the direct executor, on whichever thread completes it.
        final ListenableFuture<Integer> versionFuture =
                clusterService.compareVersion(senderId, "4.1.0", MoreExecutors.directExecutor());
        // whenAllComplete waits for both futures even if one fails, so get() below never blocks.
        // If either failed, get() throws ExecutionException, and the returned future fails.
        return Futures.whenAllComplete(clientDataFuture, versionFuture).call(() -> {
            final Integer version = versionFuture.get();
            final ImmutableList<Message> clientData = clientDataFuture.get();
            // The version is only unboxed when the data is null, because && short-circuits.
            // Traced: null data with version -1 gives an empty list; null data with version 0
            // passes null on; data [m1] is returned whatever the version.
            if (clientData == null && version < 0) {
                return ImmutableList.of();
            } else {
                return clientData;
            }
        }, MoreExecutors.directExecutor());
    }
}
