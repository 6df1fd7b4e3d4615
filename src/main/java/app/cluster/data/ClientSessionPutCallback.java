/*
 * Reacts to the outcomes of an IncomingMessageFlowReplicateAllRequest whose future resolves to a
 * RetryDecision. A not-responsible answer is rejected by throwing, and a timeout is logged and
 * passed to retryAfterDelay. On a retry tick, the receiver's name becomes the key for a
 * loadRetained call, and the future follows that call; if the sender no longer knows that node,
 * the future is set to STOP.
 */
package app.cluster.data;

import annotation.NotNull;

import app.incoming.IncomingMessageFlowReplicateAllRequest;

import app.retry.FutureRequest;
import app.retry.RetryDecision;

import com.google.common.util.concurrent.SettableFuture;

import exception.UnexpectedResponseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import persistence.retained.RetainedMessagesLoader;

public class ClientSessionPutCallback extends FutureRequest<RetryDecision, IncomingMessageFlowReplicateAllRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClientSessionPutCallback.class);

    private final @NotNull RetainedMessagesLoader sessionService;

    public ClientSessionPutCallback(final @NotNull RetainedMessagesLoader sessionService) {

        this.sessionService = sessionService;
    }

    @Override
    public void onNotResponsible() {

        // Throwing leaves the future unset by this method.
        throw new UnexpectedResponseException("'NOT_RESPONSIBLE' is an unexpected response for " + request.getName());
    }

    @Override
    public void onRetryTick() {

        // Check the target node's state before starting the retry.

        if (sender.containsNode(receiverName)) {
            // The receiver's name serves as the loader key, and retryExecutor is handed to
            // scheduleRetry with the task.
            scheduleRetry(new ClientSessionPutTask(future, sessionService, receiverName), retryExecutor);
        } else {
            // A node the sender no longer holds cannot answer a retry, so STOP ends the request.
            future.set(RetryDecision.STOP);
        }
    }

    @Override
    public void onRetry() {
        logger.trace(request.getName() + " request timed out.");
        retryAfterDelay(RetryDecision.class);
    }

    /**
     * Static, so it keeps only the values passed to its constructor and no link to the callback.
     */
    private static class ClientSessionPutTask implements Runnable {
        
        private final @NotNull SettableFuture<RetryDecision> future;
        private final @NotNull RetainedMessagesLoader sessionService;
        private final @NotNull String key;

        @NotNull
        ClientSessionPutTask(final @NotNull SettableFuture<RetryDecision> future, final @NotNull RetainedMessagesLoader sessionService, final @NotNull String key) {
            this.future = future;
            this.sessionService = sessionService;
            this.key = key;
        }
        @Override
        public void run() {

            // setFuture makes the shared future adopt the value, failure or cancellation of the
            // loadRetained result once it completes.
            future.setFuture(sessionService.loadRetained(key));
        }
    }
}
