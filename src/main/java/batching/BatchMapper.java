package batching;

import annotation.NotNull;
import app.retry.RetryDecision;
import com.google.common.util.concurrent.ListenableFuture;
import session.ClientSessionSubscriptionReplicateAllRequest;
import persistence.retained.LoadRetry;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;

/**
 * {@link BatchMapper} handles {@link ClientSessionSubscriptionReplicateAllRequest} responses of the handover: a retry loads the client-session subscriptions to the
 * receiver again.
 */
public class BatchMapper extends LoadRetry<ClientSessionSubscriptionReplicateAllRequest> {

    public BatchMapper(final @NotNull RetainedMessagesLoader loader, final @NotNull RetainedQuery query) {
        super(loader, query);
    }

    @Override
    protected @NotNull ListenableFuture<RetryDecision> load(final @NotNull String node) {
        return loader.loadRetainedBatches(node, query);
    }
}
