/*
 * Handles a poll-all request by passing its topic to the injected cleaner's cleanUp and returning
 * that call's future as the response. The base class receives the primary and secondary cluster
 * configurations and the replica count from the loaded configuration. getResponseType tells it to
 * treat the result as a CleanupResult. A single instance serves every request, since the class is
 * bound as a singleton.
 */
package app.incoming;

import annotation.NotNull2;
import app.request.ExecutorRequestHandler;
import cleanup.CleanupResult;
import cleanup.RetainedCleaner;
import cluster.ClusterConfig;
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
 * On the owner of a topic: takes all messages out of the topic's incoming flow and answers them.
 */
@Singleton
public class IncomingMessageFlowPollAllHandler extends ExecutorRequestHandler<IncomingMessageFlowPollAllRequest, CleanupResult> {

    private static final Logger log = LoggerFactory.getLogger(IncomingMessageFlowPollAllHandler.class);

    private final RetainedCleaner flow;

    @Inject
    public IncomingMessageFlowPollAllHandler(final RetainedCleaner flow, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        // The replica count is read once, here; a later change to the loaded configuration does
        // not reach this handler.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount(), log);
        this.flow = flow;
    }

    @Override
    public @NotNull2 ListenableFuture<CleanupResult> buildResponse(@NotNull2 final IncomingMessageFlowPollAllRequest request,
                                                                  @NotNull2 final String senderId) {
        return flow.cleanUp(request.getTopic());
    }

    @Override
    protected @NotNull2 Class<CleanupResult> getResponseType() {
        return CleanupResult.class;
    }
}
