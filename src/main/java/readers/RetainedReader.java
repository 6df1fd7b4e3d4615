package readers;

import app.providers.RetainedMessageStore;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import persistence.retained.Pair;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;
import request.BucketEntry;
import task.RetainedTask;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The retained messages of {@link RetainedMessageStore} as the handover reads them; the store
 * itself hands over its topic tree.
 */
@Singleton
public class RetainedReader {

    private final RetainedMessageStore store;
    private final Provider<RetainedMessagesLoader> loader;

    @Inject
    public RetainedReader(final RetainedMessageStore store, final Provider<RetainedMessagesLoader> loader) {
        this.store = store;
        this.loader = loader;
    }

    public ListenableFuture<Pair<ImmutableSet<BucketEntry>>> readNext(final RetainedQuery query, final Pair<ImmutableSet<BucketEntry>> pair) {
        return store.readRetained(query, pair);
    }

    /**
     * Hands the retained messages held here to the nodes that now own or replicate their topics.
     */
    public ListenableFuture<Void> runTask(final RetainedTask task) {
        return task.run(loader.get()::loadRetainedMessages);
    }
}
