package app.retained;

import annotation.NotNull2;
import app.providers.RetainedMessageStore;
import app.providers.TopicUtils;
import app.request.RequestReceiver;
import app.request.ResponsibleRequestHandler;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import response.ResponseListener;

import com.google.common.collect.ImmutableList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Answers the retained messages whose topics match a topic filter, as an
 * {@code ImmutableList<PublishMessage>} by topic. The owner of the filter's prefix holds them all;
 * a filter with a wildcard in its prefix matches topics of many owners, so every node answers with
 * those it holds.
 */
@Singleton
public class RetainedMessageGetHandler extends ResponsibleRequestHandler implements RequestReceiver<RetainedMessageGetRequest> {

    private final RetainedMessageStore store;

    @Inject
    public RetainedMessageGetHandler(final RetainedMessageStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount());
        this.store = store;
    }

    @Override
    public void receive(@NotNull2 final RetainedMessageGetRequest request,
                        @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        final String ownerKey = store.ownerKey(request.getTopic());
        if (TopicUtils.hasWildcard(ownerKey) || checkOwnership(ownerKey, responseListener, ImmutableList.class)) {
            responseListener.respondOk(store.getAllRetained(request.getTopic()));
        }
    }
}
