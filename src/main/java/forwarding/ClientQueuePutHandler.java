/*
 * Stores every queue entry of a replicate-all request through the replication service and answers
 * once all of the stores have finished. Before each entry is stored, its Message payloads are
 * given ids. Each entry's Boolean result is reduced to Void, and the results are joined into one
 * future. The reply is then sent on the callback executor, not on the thread that completes the
 * stores.
 */
package forwarding;

import app.futures.FutureUtils;
import app.request.RequestReceiver;
import app.request.ResponseSender;
import app.request2.QueueReplicateAllRequest;
import annotation.NotNull;
import qualifiers.CallbackQualifier;
import message.Message;
import payload.Payload;
import queue.QueueEntry;
import replication.QueueEntryItem;
import replication.ReplicationService;
import response.ResponseListener;
import sequence.IdGenerator;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientQueuePutHandler
        extends ResponseSender
        implements RequestReceiver<QueueReplicateAllRequest>
{
    private static final Logger log = LoggerFactory.getLogger(ClientQueuePutHandler.class);
    @NotNull
    private final ReplicationService store;
    @NotNull
    private final ListeningExecutorService executor;
    @NotNull
    private final IdGenerator idGenerator;

    @Inject
    ClientQueuePutHandler(@NotNull ReplicationService store,
                          @CallbackQualifier @NotNull ListeningExecutorService executor,
                          @NotNull IdGenerator idGenerator)
    {
        this.store = store;
        this.executor = executor;
        this.idGenerator = idGenerator;
    }

    @Override
    public void receive(@NotNull QueueReplicateAllRequest request, @NotNull ResponseListener response, @NotNull String version)
    {
        // Each check throws NullPointerException with its message before any logging, id
        // assignment or storing happens.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(version, "Sender must not be null");

        log.trace("Received client queue put all request from node {}.", version);

        // Holds one future per entry, in the same order as the request's entries.
        ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
        for (QueueEntry entry : request.getEntries()) {
            // Each Message payload gets an id from this node's generator before its entry is
            // stored. Payloads of any other type are stored as they arrive.
            for (QueueEntryItem item: entry.getItems()) {
                Payload payload = item.getPayload();
                if (payload instanceof Message) {
                    Message message = (Message) payload;
                    // Each message makes its own generator call, keyed by its sequence key. Two
                    // messages in one entry therefore get ids from two separate calls.
                    long id = idGenerator.nextId(message.getSequenceKey(), 1L);
                    // The generator and the id are set before the put, so the stored items already
                    // carry them.
                    message.setIdGenerator(this.idGenerator);
                    message.setId(id);
                }
            }
            // Each put starts inside the loop, before the next entry's ids are drawn, so the
            // entries are not stored as one batch.
            ListenableFuture<Boolean> f = this.store.put(entry.getQueueId(),
                    entry.getClientId(),
                    entry.getItems(),
                    entry.getLimit(),
                    entry.getOptions());
            // The put's Boolean value is dropped. Only whether the put completed or failed reaches
            // the combined future.
            builder.add(FutureUtils.transformToVoid(f));
        }

        ListenableFuture<Void> future = FutureUtils.allOf(builder.build());
        // The joined future and the request name go to the base class sender, which is given the
        // callback executor to send the response on.
        sendResponseOnExecutor(future, response, request.getName(), this.executor);
    }
}
