package batching;

import annotation.NotNull;

import session.ClientSessionSubscriptionReplicateAllRequest;

import app.retry.FutureRequest;
import app.retry.RetryDecision;

import com.google.common.util.concurrent.SettableFuture;

import exception.UnexpectedResponseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import persistence.retained.RetainedMessagesLoader;

import query.RetainedQuery;

/**
 * {@link BatchMapper} handles {@link ClientSessionSubscriptionReplicateAllRequest} responses of the handover:
 * a retry loads the client session subscriptions to the receiver again.
 */
public class BatchMapper extends FutureRequest<RetryDecision, ClientSessionSubscriptionReplicateAllRequest> {

    private static final Logger logger = LoggerFactory.getLogger(BatchMapper.class);

    private final @NotNull RetainedMessagesLoader loader;

    private final @NotNull RetainedQuery query;

    public BatchMapper(final @NotNull RetainedMessagesLoader loader, final @NotNull RetainedQuery query) {

        this.loader = loader;
        this.query = query;
    }

    @Override
    public void onNotResponsible() {

        throw new UnexpectedResponseException("'NOT_RESPONSIBLE' is an unexpected response for " + request.getName());
    }

    @Override
    public void onRetryTick() {

        // A receiver that left the cluster ends the load with STOP.
        if (sender.containsNode(receiverName)) {
            scheduleRetry(new SubscriptionLoadTask(future, loader, receiverName, query), retryExecutor);
        } else {
            future.set(RetryDecision.STOP);
        }
    }

    @Override
    public void onRetry() {

        logger.trace("Client session subscription replicate all request timed out.");

        retryAfterDelay(RetryDecision.class);
    }

    /**
     * Static, so the task keeps no reference to the callback.
     */
    private static class SubscriptionLoadTask implements Runnable {

        private final @NotNull SettableFuture<RetryDecision> future;
        private final @NotNull RetainedMessagesLoader loader;
        private final @NotNull String node;
        private final @NotNull RetainedQuery query;

        SubscriptionLoadTask(final @NotNull SettableFuture<RetryDecision> future, final @NotNull RetainedMessagesLoader loader,
                final @NotNull String node, final @NotNull RetainedQuery query) {

            this.future = future;
            this.loader = loader;
            this.node = node;
            this.query = query;
        }

        @Override
        public void run() {

            future.setFuture(loader.loadRetainedBatches(node, query));
        }
    }
}
