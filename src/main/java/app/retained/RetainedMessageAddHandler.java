/*
 * Stores retained messages on the owner of a topic's key. The parent handler is set up with both
 * cluster configurations and the configured replica count. Each request is checked for ownership
 * first, and only then is it put into the store and its result sent back.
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
 * On the owner of a topic's prefix: keeps the retained message of the topic, or clears it for an
 * empty payload, and answers once the replicas of the prefix have it.
 */
@Singleton
public class RetainedMessageAddHandler extends ResponsibleRequestHandler implements RequestReceiver<RetainedMessageAddRequest> {

    private final RetainedMessageStore store;

    @Inject
    public RetainedMessageAddHandler(final RetainedMessageStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        // The replica count comes from the loaded config, read when this handler is constructed.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.store = store;
    }

    @Override
    public void receive(@NotNull2 final RetainedMessageAddRequest request,
                        @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // The put runs only when checkOwnership returns true for the store's owner key; it is
        // handed the listener and Void as the response type.
        if (checkOwnership(store.ownerKey(request.getTopic()), responseListener, Void.class)) {
            // The result of putRetained is passed to sendResponse along with the request's name.
            sendResponse(store.putRetained(request.getTopic(), request.getTimestamp(), request.getRetainedMessage()),
                    responseListener, request.getName());
        }
    }
}
