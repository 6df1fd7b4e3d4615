/*
 * Serves a retained-message lookup for a topic filter and shared group from the local
 * RetainedMessageStore. The ExecutorRequestHandler base drives it through buildResponse and
 * handleAsync. Both cast the request to TopicFilterRequest and delegate to lookupRetained, and
 * getResponseType tells the base that the result is a PublishMessage.
 */
package app.topictree;

import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import app.messages.PublishMessage;
import app.providers.RetainedMessageStore;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import app.request.ExecutorRequestHandler;
import request.KeyedRequest;
import request.Request;
import app.topictree.request.TopicFilterRequest;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetainedGetHandler extends ExecutorRequestHandler {

    private static final Logger log = LoggerFactory.getLogger(RetainedGetHandler.class);

    private final @NotNull RetainedMessageStore retainedStore;

    /**
     * The store is queried synchronously on the calling thread and the result is wrapped in an
     * already completed future. A store exception is therefore thrown from here rather than
     * carried in a failed future. The sender id is not used.
     */
    @NotNull
    public ListenableFuture<PublishMessage> lookupRetained(@NotNull final TopicFilterRequest request,
                                                           @NotNull final String senderId) {
        return Futures.immediateFuture(retainedStore.getRetained(request.getTopicFilter(), request.getSharedGroup()));
    }

    @Inject
    public RetainedGetHandler(final @ClusterConfigQualifier @NotNull ClusterConfig primaryConfig,
                              final @SecondaryQueue @NotNull ClusterConfig secondaryConfig,
                              final @NotNull ClusterConfiguration config, final @NotNull ConfigLoader configLoader,
                              final @NotNull RetainedMessageStore retainedStore) {
        // Besides the two cluster configs, the cluster configuration and the replica count, the
        // base also receives this class's logger.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount(), log);
        this.retainedStore = retainedStore;
    }

    @Override
    @NotNull
    protected Class getResponseType() {
        // Must match the type that lookupRetained's future carries, which is PublishMessage.
        return PublishMessage.class;
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest request, @NotNull String ownerId) {
        // A request that is not a TopicFilterRequest throws ClassCastException at this cast. The
        // owner id is passed on as the sender id, which lookupRetained ignores.
        return lookupRetained((TopicFilterRequest) request, ownerId);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String ownerId) {
        // Follows the same path as buildResponse, so both entry points return the same lookup
        // result for the same request.
        return lookupRetained((TopicFilterRequest) request, ownerId);
    }
}
