/*
 * Reads up to a limit of shared messages for a subscription and, at the same time, compares the
 * requesting node's version with a fixed version string. Once both futures are done, a null
 * message result is replaced by an empty list, but only when that comparison is negative. Both
 * base-class entry points cast the request and call this one method, and the declared response
 * type is a list of messages.
 */
package forwarding;

import app.request.ExecutorRequestHandler;
import app.request2.SharedMessagesRequest;
import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import message.Message;
import persistence.retained.ClusterService;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import queue.ClientSubscriptionReader;
import serialization.MessageListTypes;
import request.KeyedRequest;
import request.Request;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchMessagesHandler
        extends ExecutorRequestHandler
{
    private static final Logger log = LoggerFactory.getLogger(FetchMessagesHandler.class);
    @NotNull
    private final ClientSubscriptionReader delegate;
    @NotNull
    private final ClusterService versionSource;

    @Inject
    protected FetchMessagesHandler(@ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
                                   @SecondaryQueue @NotNull ClusterConfig secondaryQueueConfig,
                                   @NotNull ClusterConfiguration clusterConfiguration,
                                   @NotNull ConfigLoader configLoader,
                                   @NotNull ClientSubscriptionReader delegate,
                                   @NotNull ClusterService versionSource) 
    {
        // Replica count from the loaded config, read at construction. The direct executor keeps
        // callbacks on the completing thread.
        super(clusterConfig, secondaryQueueConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), log, MoreExecutors.directExecutor());
        this.delegate = delegate;
        this.versionSource = versionSource;
    }

    @NotNull
    public ListenableFuture<ImmutableList<Message>> fetchMessages(@NotNull SharedMessagesRequest request, @NotNull String sender)
    {
        ListenableFuture<ImmutableList<Message>> messagesFuture =
                delegate.readSharedMessages(request.getSubscription(), request.getLimit(), request.getMessageId(), sender);
        ListenableFuture<Integer> versionFuture = this.versionSource.compareVersion(sender, "4.1.0", MoreExecutors.directExecutor());
        // Both futures start before either is waited on. The callable runs only after both have
        // finished, whether they succeeded or failed.
        return Futures.whenAllComplete(messagesFuture, versionFuture)
                .call(() ->
                {
                    // Neither get blocks, because both futures are already done. If either one
                    // failed, get throws and the returned future fails instead of yielding a list.
                    Integer comparison = versionFuture.get();
                    ImmutableList<Message> messages = messagesFuture.get();
                    // A missing result becomes an empty list only for a negative version comparison
                    if (messages == null && comparison.intValue() < 0) {
                        return ImmutableList.<Message>of();
                    }
                    return messages;
                }, MoreExecutors.directExecutor());
    }

    @NotNull
    @Override
    protected Class<ImmutableList<Message>> getResponseType()
    {
        // The list type comes from a helper rather than a class literal.
        return MessageListTypes.messageListClass();
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest keyedRequest, @NotNull String version)
    {
        // A request of any other type throws ClassCastException before the read starts.
        return fetchMessages((SharedMessagesRequest) keyedRequest, version);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String version)
    {
        // Same path as buildResponse, for requests without a key.
        return fetchMessages((SharedMessagesRequest) request, version);
    }
}
