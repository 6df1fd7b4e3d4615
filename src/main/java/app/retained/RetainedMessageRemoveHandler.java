/*
 * Handles a request to remove a topic's retained message on the node that owns the topic. The
 * store first yields the owner key for the topic, and the inherited ownership check decides
 * whether this node may act. Only when that check passes is the store asked to remove the retained
 * message at the request's timestamp. The result of that removal goes to sendResponse together
 * with the request's name.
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
 * On the owner of a topic's prefix: clears the retained message of the topic and answers once the
 * replicas of the prefix have cleared it.
 */
@Singleton
public class RetainedMessageRemoveHandler extends ResponsibleRequestHandler implements RequestReceiver<RetainedMessageRemoveRequest> {

    private final RetainedMessageStore store;

    @Inject
    public RetainedMessageRemoveHandler(final RetainedMessageStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        // The replica count is read from the loaded configuration once, at construction, and
        // handed to the superclass with both cluster configs.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.store = store;
    }

    @Override
    public void receive(@NotNull2 final RetainedMessageRemoveRequest request,
                        @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // When the check fails, the handler neither touches the store nor calls sendResponse here.
        if (checkOwnership(store.ownerKey(request.getTopic()), responseListener, Void.class)) {
            sendResponse(store.removeRetained(request.getTopic(), request.getTimestamp()), responseListener, request.getName());
        }
    }
}
