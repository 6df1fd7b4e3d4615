package consumer;

import annotation.NotNull;

import app.topictree.request.ClientSubscriptionsRequest;

import app.retry.FutureRequest;
import app.retry.RetryDecision;

import com.google.common.util.concurrent.SettableFuture;

import exception.UnexpectedResponseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import persistence.retained.RetainedMessagesLoader;

import query.RetainedQuery;

/**
 * {@link RetainedConsumer} handles {@link ClientSubscriptionsRequest} responses of the handover:
 * a retry loads the topic-tree subscriptions to the receiver again.
 */
public class RetainedConsumer extends FutureRequest<RetryDecision, ClientSubscriptionsRequest> {

    private static final Logger logger = LoggerFactory.getLogger(RetainedConsumer.class);

    private final @NotNull RetainedMessagesLoader loader;

    private final @NotNull RetainedQuery query;

    public RetainedConsumer(final @NotNull RetainedMessagesLoader loader, final @NotNull RetainedQuery query) {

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
            scheduleRetry(new TopicTreeLoadTask(future, loader, receiverName, query), retryExecutor);
        } else {
            future.set(RetryDecision.STOP);
        }
    }

    @Override
    public void onRetry() {

        logger.trace("Topic tree subscriptions request timed out.");

        retryAfterDelay(RetryDecision.class);
    }

    /**
     * Static, so the task keeps no reference to the callback.
     */
    private static class TopicTreeLoadTask implements Runnable {

        private final @NotNull SettableFuture<RetryDecision> future;
        private final @NotNull RetainedMessagesLoader loader;
        private final @NotNull String node;
        private final @NotNull RetainedQuery query;

        TopicTreeLoadTask(final @NotNull SettableFuture<RetryDecision> future, final @NotNull RetainedMessagesLoader loader,
                final @NotNull String node, final @NotNull RetainedQuery query) {

            this.future = future;
            this.loader = loader;
            this.node = node;
            this.query = query;
        }

        @Override
        public void run() {

            future.setFuture(loader.loadSubscribedRetained(node, query));
        }
    }
}
