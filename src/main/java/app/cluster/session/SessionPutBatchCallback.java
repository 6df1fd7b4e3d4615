/*
 * Handles outcomes of a QueueReplicateAllRequest410 whose future resolves to a RetryDecision. A
 * not-responsible answer is rejected by throwing, and a timeout is logged and handed to
 * retryAfterDelay. On a retry tick, a SessionPutBatchTask loads retained topics keyed by the
 * receiver's name and the stored RetainedQuery, and the future follows that load, but only while
 * the sender still holds that node; otherwise the future is set to STOP.
 */
package app.cluster.session;

import annotation.NotNull;

import app.queue.QueueReplicateAllRequest410;

import app.retry.FutureRequest;
import app.retry.RetryDecision;

import com.google.common.util.concurrent.SettableFuture;

import exception.UnexpectedResponseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import persistence.retained.RetainedMessagesLoader;

import query.RetainedQuery;

/**
 * {@link SessionPutBatchCallback} handles {@link QueueReplicateAllRequest410} responses.
 */
public class SessionPutBatchCallback extends FutureRequest<RetryDecision, QueueReplicateAllRequest410> {

    private static final Logger logger = LoggerFactory.getLogger(SessionPutBatchCallback.class);

    private final @NotNull RetainedMessagesLoader sessionService;

    /**
     * Set once in the constructor and passed into every batch task scheduled on a retry tick.
     */
    private final @NotNull RetainedQuery sessionRef;

    public SessionPutBatchCallback(
            final @NotNull RetainedMessagesLoader sessionService, final @NotNull RetainedQuery sessionRef) {

        this.sessionService = sessionService;
        this.sessionRef = sessionRef;
    }

    @Override
    public void onNotResponsible() {

        // The exception leaves this method without completing the future.
        throw new UnexpectedResponseException("'NOT_RESPONSIBLE' is an unexpected response for " + request.getName());
    }

    @Override
    public void onRetryTick() {

        // Check the target node's state before starting the retry.

        if (sender.containsNode(receiverName)) {
            // Uses the receiver's name as the key and hands retryExecutor to scheduleRetry
            // together with the task.
            scheduleRetry(new SessionPutBatchTask(future, sessionService, receiverName, sessionRef), retryExecutor);
        } else {
            // Without the node there is no target for a retry, so the future ends with STOP.
            future.set(RetryDecision.STOP);
        }
    }

    @Override
    public void onRetry() {

        logger.trace("Client session put all request timed out.");

        retryAfterDelay(RetryDecision.class);
    }

    /**
     * Static nested task holding its own copies of the future, loader, key and query, independent
     * of the callback instance.
     */
    private static class SessionPutBatchTask implements Runnable {

        private final @NotNull SettableFuture<RetryDecision> future;
        private final @NotNull RetainedMessagesLoader sessionService;
        private final @NotNull String key;
        private final @NotNull RetainedQuery session;

        SessionPutBatchTask(
                final @NotNull SettableFuture<RetryDecision> future,
                final @NotNull RetainedMessagesLoader sessionService, final @NotNull String key,
                final @NotNull RetainedQuery session) {

            this.future = future;
            this.sessionService = sessionService;
            this.key = key;
            this.session = session;
        }

        @Override
        public void run() {

            // setFuture ties the shared future to the outcome of loadRetainedTopics, including a
            // failure.
            future.setFuture(sessionService.loadRetainedTopics(key, session));
        }
    }
}
