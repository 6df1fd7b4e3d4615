package readers;

import app.providers.RetainedMessageStore;
import app.retained.RetainedMessageReplicateAddRequest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import persistence.retained.Pair;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;
import request.BucketEntry;
import retained.RetainedMessage;
import task.RetainedTask;
import util.Timestamped;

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
     * Reads the next batch of the retained messages held here whose topic prefixes the query takes
     * into the pair, by topic, each with the time it was stored.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ListenableFuture<Void> readChunk(final RetainedQuery query, final Pair<ImmutableMap<String, Timestamped<RetainedMessage>>> pair) {
        return Futures.transform(store.readRetained(query, (Pair<ImmutableSet<BucketEntry>>) (Pair) pair), read -> {
            final ImmutableMap.Builder<String, Timestamped<RetainedMessage>> messages = ImmutableMap.builder();
            for (final BucketEntry entry : read.getItems()) {
                final RetainedMessageReplicateAddRequest add = (RetainedMessageReplicateAddRequest) entry;
                messages.put(add.getTopic(), new Timestamped<>(add.getRetainedMessage(), add.getTimestamp()));
            }
            pair.withItems(messages.build());
            return null;
        }, MoreExecutors.directExecutor());
    }

    /**
     * Hands the retained messages held here to the nodes that now own or replicate their topics.
     */
    public ListenableFuture<Void> runTask(final RetainedTask task) {
        return task.run(loader.get()::loadRetainedMessages);
    }
}
