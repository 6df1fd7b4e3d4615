package mapping;

import annotation.NotNull;

import attribute.AttributeReplicationBatchedRequest;

import app.cluster.transport.ClusterCommunicationService;

import app.futures.FutureCallbackFactory;
import app.futures.SettableFutureFailureCallback;
import app.futures.ValueCallback;

import app.retry.AllEnded;
import app.retry.RetryDecision;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;



import persistence.retained.LoadRetry;
import persistence.retained.Pair;
import persistence.retained.RetainedMessagesLoader;

import query.RetainedQuery;

/**
 * Loop step of the handover of attributes: sends the batch just read to the node, and reads the
 * next batch once the node has it, until every bucket is read or the node is gone.
 */
public class SubscriptionMapper implements FutureCallback<Pair<AttributeReplicationBatchedRequest>> {

    private final @NotNull String clientId;
    private final @NotNull RetainedQuery query;
    private final @NotNull SettableFuture<RetryDecision> future;
    private final @NotNull ClusterCommunicationService dispatcher;
    private final @NotNull RetainedMessagesLoader loader;
    private final @NotNull ListeningExecutorService executor;

    /**
     * @param clientId the node that the attributes are handed to.
     */
    public SubscriptionMapper(final @NotNull String clientId, final @NotNull RetainedQuery query,
            final @NotNull SettableFuture<RetryDecision> future, final @NotNull ClusterCommunicationService dispatcher,
            final @NotNull RetainedMessagesLoader loader, final @NotNull ListeningExecutorService executor) {

        this.clientId = clientId;
        this.query = query;
        this.future = future;
        this.dispatcher = dispatcher;
        this.loader = loader;
        this.executor = executor;
    }

    @Override
    public void onSuccess(final Pair<AttributeReplicationBatchedRequest> pair) {
        try {
            final ListenableFuture<RetryDecision> submitted = dispatcher.openQueueOn(pair.getItems(), clientId,
                    RetryDecision.class, executor).transform(new AttributeBatchCallback(loader, query), executor);

            // The last batch passes its decision to the caller; STOP ends the loop early.
            if (AllEnded.allEnded(pair.getProgress())) {
                future.setFuture(submitted);
            } else {
                Futures.addCallback(submitted, FutureCallbackFactory.forValue((ValueCallback<RetryDecision>) retryDecision -> {
                    if (retryDecision == RetryDecision.STOP) {
                        future.set(null);
                    } else {
                        loader.readSubscriptions(clientId, query, future, pair);
                    }
                }).withFailure(new SettableFutureFailureCallback(future)), executor);
            }
        } catch (final RuntimeException e) {
            future.setException(e);
        }
    }

    @Override
    public void onFailure(final @NotNull Throwable throwable) {
        future.setException(throwable);
    }

    /**
     * Handles {@link AttributeReplicationBatchedRequest} responses: a retry loads the attributes to the receiver again.
     */
    private static class AttributeBatchCallback extends LoadRetry<AttributeReplicationBatchedRequest> {

        AttributeBatchCallback(final @NotNull RetainedMessagesLoader loader, final @NotNull RetainedQuery query) {
            super(loader, query);
        }

        @Override
        protected @NotNull ListenableFuture<RetryDecision> load(final @NotNull String node) {
            return loader.loadRetainedSubscriptions(node, query);
        }
    }
}
