package persistence.retained;

import annotation.NotNull;
import app.retry.FutureRequest;
import app.retry.RetryDecision;
import com.google.common.util.concurrent.ListenableFuture;
import exception.UnexpectedResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import query.RetainedQuery;
import request.Request;

/**
 * Handles the answers to a batch of the handover: a retry loads the stream to the receiver again,
 * and a receiver that left the cluster ends the load with STOP.
 */
public abstract class LoadRetry<Q extends Request> extends FutureRequest<RetryDecision, Q> {

    private static final Logger logger = LoggerFactory.getLogger(LoadRetry.class);

    protected final @NotNull RetainedMessagesLoader loader;
    protected final @NotNull RetainedQuery query;

    protected LoadRetry(final @NotNull RetainedMessagesLoader loader, final @NotNull RetainedQuery query) {
        this.loader = loader;
        this.query = query;
    }

    /**
     * @return the load of this stream to the node.
     */
    protected abstract @NotNull ListenableFuture<RetryDecision> load(@NotNull String node);

    @Override
    public void onNotResponsible() {
        throw new UnexpectedResponseException("'NOT_RESPONSIBLE' is an unexpected response for " + request.getName());
    }

    @Override
    public void onRetryTick() {
        if (sender.containsNode(receiverName)) {
            final String node = receiverName;
            scheduleRetry(() -> future.setFuture(load(node)), retryExecutor);
        } else {
            future.set(RetryDecision.STOP);
        }
    }

    @Override
    public void onRetry() {
        logger.trace("{} timed out.", request.getName());
        retryAfterDelay(RetryDecision.class);
    }
}
