/*
 * Handles the replicated removal of a topic's retained message on a node that replicates the
 * topic's prefix. It mirrors the replicated add handler but passes no message to the store. The
 * replica-ownership check on the topic's owner key guards the write, and the listener is
 * acknowledged right after it.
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
 * On a replica of a topic's prefix: clears the retained message of the topic as the owner did,
 * unless it holds a newer one.
 */
@Singleton
public class RetainedMessageReplicateRemoveHandler extends ResponsibleRequestHandler implements RequestReceiver<RetainedMessageReplicateRemoveRequest> {

    private final RetainedMessageStore store;

    @Inject
    public RetainedMessageReplicateRemoveHandler(final RetainedMessageStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        // As in the other retained handlers, the replica count is taken from the loaded
        // configuration at construction.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.store = store;
    }

    @Override
    public void receive(@NotNull2 final RetainedMessageReplicateRemoveRequest request,
                        @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        if (checkReplicaOwnership(store.ownerKey(request.getTopic()), responseListener, Void.class)) {
            // Null in place of the message turns the same replicateRetained call used for adds
            // into a removal, still keyed by the owner's timestamp.
            store.replicateRetained(request.getTopic(), request.getTimestamp(), null);
            responseListener.acknowledge();
        }
    }
}
