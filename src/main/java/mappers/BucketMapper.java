package mappers;

import annotation.NotNull;
import app.retry.RetryDecision;
import com.google.common.util.concurrent.ListenableFuture;
import app.retained.RetainedMessagePutAllRequest;
import persistence.retained.LoadRetry;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;

/**
 * {@link BucketMapper} handles {@link RetainedMessagePutAllRequest} responses of the handover: a retry loads the retained messages to the
 * receiver again.
 */
public class BucketMapper extends LoadRetry<RetainedMessagePutAllRequest> {

    public BucketMapper(final @NotNull RetainedMessagesLoader loader, final @NotNull RetainedQuery query) {
        super(loader, query);
    }

    @Override
    protected @NotNull ListenableFuture<RetryDecision> load(final @NotNull String node) {
        return loader.loadRetainedMessages(node, query);
    }
}
