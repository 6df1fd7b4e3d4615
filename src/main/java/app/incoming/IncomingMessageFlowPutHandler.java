/*
 * Handles a put request by adding the message it carries to the injected cleaner and returning an
 * already completed future with no value, so the reply waits for nothing beyond the put call. The
 * base class receives both cluster configurations and the configured replica count, with Void as
 * the response type.
 */
package app.incoming;

import annotation.NotNull2;
import app.request.ExecutorRequestHandler;
import cleanup.RetainedCleaner;
import cluster.ClusterConfig;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import config.ClusterConfiguration;
import config.ConfigLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the owner of a topic: adds a message to the topic's incoming flow.
 */
@Singleton
public class IncomingMessageFlowPutHandler extends ExecutorRequestHandler<IncomingMessageFlowPutRequest, Void> {

    private static final Logger log = LoggerFactory.getLogger(IncomingMessageFlowPutHandler.class);

    private final RetainedCleaner flow;

    @Inject
    public IncomingMessageFlowPutHandler(final RetainedCleaner flow, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount(), log);
        this.flow = flow;
    }

    @Override
    public @NotNull2 ListenableFuture<Void> buildResponse(@NotNull2 final IncomingMessageFlowPutRequest request,
                                                          @NotNull2 final String senderId) {
        flow.put(request.getMessage());
        // put runs synchronously before this line; if it throws, the exception leaves
        // buildResponse instead of failing the returned future.
        return Futures.immediateFuture(null);
    }

    @Override
    protected @NotNull2 Class<Void> getResponseType() {
        return Void.class;
    }
}
