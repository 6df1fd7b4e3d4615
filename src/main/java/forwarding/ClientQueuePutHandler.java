package forwarding;

import app.futures.FutureUtils;
import app.request.RequestReceiver;
import app.request.ResponseSender;
import app.request2.QueueReplicateAllRequest;
import annotation.NotNull;
import qualifiers.CallbackQualifier;
import control.ClientHandle;
import messages.Message;
import payload.Payload;
import replication.QueueEntry;
import replication.QueueEntryItem;
import replication.ReplicationService;
import response.ResponseListener;
import sizing.SizeCalculator;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives a batch of queue entries and stores each through the replication service. A single
 * response is sent once every put has finished.
 */
public class ClientQueuePutHandler
        extends ResponseSender
        implements RequestReceiver<QueueReplicateAllRequest>
{
    private static final Logger log = LoggerFactory.getLogger(ClientHandle.class);
    @NotNull
    private final ReplicationService store;
    @NotNull
    private final ListeningExecutorService executor;
    @NotNull
    private final SizeCalculator sizeCalculator;

    @Inject
    ClientQueuePutHandler(@NotNull ReplicationService store,
                          @CallbackQualifier @NotNull ListeningExecutorService executor,
                          @NotNull SizeCalculator sizeCalculator)
    {
        this.store = store;
        this.executor = executor;
        this.sizeCalculator = sizeCalculator;
    }

    @Override
    public void receive(@NotNull QueueReplicateAllRequest request, @NotNull ResponseListener response, @NotNull String version)
    {
        // A null argument throws NullPointerException here, before anything is stored or answered.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(version, "Sender must not be null");

        log.trace("Received client queue put all request from node {}.", version);

        ImmutableList.Builder<ListenableFuture<Boolean>> builder = ImmutableList.builder();
        for (QueueEntry entry : request.getEntries()) {
            // Each Message payload is prepared before its entry is stored. Payloads of any other
            // type are stored as they arrive.
            for (QueueEntryItem item: entry.getItems()) {
                Payload payload = item.getPayload();
                if (payload instanceof Message) {
                    Message message = (Message) payload;
                    // The value is computed from the payload id with a fixed second argument of 1.
                    // It is stored as the message's expiry.
                    long expirity = sizeCalculator.calculate(message.getPayloadId(), 1L);
                    // The calculator is attached to the message before the put, so the stored
                    // items already carry it.
                    message.setSizeCalculator(this.sizeCalculator);
                    message.setExpiry(expirity);
                }
            }
            // One put is started per entry, in request order. Puts are not chained, so they may
            // complete in any order.
            ListenableFuture<Boolean> f = this.store.put(entry.getQueueId(),
                    entry.getClientId(),
                    entry.getItems(),
                    entry.getLimit(),
                    entry.getOptions());
            builder.add(f);
        }

        // The combined future covers every put in the batch, and the response is sent from it.
        ListenableFuture<Boolean> future = FutureUtils.allOf(builder.build());
        // The response is sent on the injected callback executor, not on the thread that completes
        // the last put.
        sendResponseOnExecutor(future, response, request.getResponseContext(), this.executor);
    }
}
