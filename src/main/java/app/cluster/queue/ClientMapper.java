package app.cluster.queue;

import annotation.NotNull;
import app.retry.RetryDecision;
import com.google.common.util.concurrent.ListenableFuture;
import app.request2.QueueReplicateAllRequest;
import persistence.retained.LoadRetry;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;

/**
 * {@link ClientMapper} handles {@link QueueReplicateAllRequest} responses of the handover: a retry loads the client queues to the
 * receiver again.
 */
public class ClientMapper extends LoadRetry<QueueReplicateAllRequest> {

    public ClientMapper(final @NotNull RetainedMessagesLoader loader, final @NotNull RetainedQuery query) {
        super(loader, query);
    }

    @Override
    protected @NotNull ListenableFuture<RetryDecision> load(final @NotNull String node) {
        return loader.loadRetainedTopics(node, query);
    }
}
