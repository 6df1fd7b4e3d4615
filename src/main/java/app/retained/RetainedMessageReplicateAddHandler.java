/*
 * Handles a retained message copied from a topic's owner on a node that replicates that topic's
 * prefix. The inherited replica-ownership check decides whether this node replicates the topic's
 * owner key. If it does, the message is stored through replicateRetained with the sender's
 * timestamp and acknowledged at once. Otherwise nothing further happens in this handler.
 */
package app.retained;

import annotation.NotNull2;
import app.providers.RetainedMessageStore;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import response.ResponseListener;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On a replica of a topic's prefix: keeps the retained message that the owner sent, unless it
 * holds a newer one.
 */
@Singleton
public class RetainedMessageReplicateAddHandler extends ResponsibleRequestHandler implements RequestReceiver<RetainedMessageReplicateAddRequest> {

    private final RetainedMessageStore store;

    @Inject
    public RetainedMessageReplicateAddHandler(final RetainedMessageStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        // The replica count comes from the loaded configuration and is fixed for the life of this
        // singleton.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.store = store;
    }

    @Override
    public void receive(@NotNull2 final RetainedMessageReplicateAddRequest request,
                        @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // checkReplicaOwnership is used here rather than the owner-side checkOwnership, because
        // this request arrives from the owner of the prefix.
        if (checkReplicaOwnership(store.ownerKey(request.getTopic()), responseListener, Void.class)) {
            store.replicateRetained(request.getTopic(), request.getTimestamp(), request.getRetainedMessage());
            // The acknowledgement follows the store call directly and carries no result from it.
            responseListener.acknowledge();
        }
    }
}
