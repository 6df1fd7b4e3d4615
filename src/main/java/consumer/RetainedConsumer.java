package consumer;

import annotation.NotNull;
import app.retry.RetryDecision;
import com.google.common.util.concurrent.ListenableFuture;
import app.topictree.request.ClientSubscriptionsRequest;
import persistence.retained.LoadRetry;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;

/**
 * {@link RetainedConsumer} handles {@link ClientSubscriptionsRequest} responses of the handover: a retry loads the topic-tree subscriptions to the
 * receiver again.
 */
public class RetainedConsumer extends LoadRetry<ClientSubscriptionsRequest> {

    public RetainedConsumer(final @NotNull RetainedMessagesLoader loader, final @NotNull RetainedQuery query) {
        super(loader, query);
    }

    @Override
    protected @NotNull ListenableFuture<RetryDecision> load(final @NotNull String node) {
        return loader.loadSubscribedRetained(node, query);
    }
}
