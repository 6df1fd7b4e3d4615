/*
 * Splits a batched publish from another node into one cluster publish per message, runs each
 * through the local request processor, and answers the sender once for the whole batch. Each
 * message gets a future, which its response listener completes, and an entry callback, which
 * records the returned client handle in a shared map keyed by the message topic. The futures,
 * their callbacks and that map go to FutureUtils.fanOut with one batch future.
 * BatchPublishCallback turns that batch future's outcome into a single reply: the result map on
 * success, or one response status on failure.
 */
package cluster.publish;

import annotation.NotNull;

import annotation.Nullable;

import app.futures.CombinedException;

import app.futures.FutureUtils;

import app.publish.BatchedPublishRequest;

import app.publish.ClusterPublishRequest;

import app.request.RequestProcessor;

import app.request.RequestReceiver;

import app.request.ResponseSender;

import publish.PublishMessage;

import delivery.ClientHandle;

import config.ClusterConfiguration;

import errors.ErrorReporter;

import exceptions.PublishException;

import response.FutureResponseListener;

import response.ResponseListener;

import response.ResponseStatus;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class BatchPublishHandler extends ResponseSender implements RequestReceiver<BatchedPublishRequest> {

    private static final Logger logger = LoggerFactory.getLogger(BatchPublishHandler.class);

    private final RequestProcessor publisher;
    private final ClusterConfiguration nodeIds;

    @Inject
    public BatchPublishHandler(final RequestProcessor publisher, final ClusterConfiguration nodeIds) {
        this.publisher = publisher;
        this.nodeIds = nodeIds;
    }

    @Override
    public void receive(@NotNull final BatchedPublishRequest request, @NotNull final ResponseListener response, @NotNull final String source) {
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(source, "Sender must not be null");

        // Both maps are shared with the per-message entry callbacks, which write into results when
        // their futures finish.
        final Map<String, ClientHandle> results = new ConcurrentHashMap<>();
        final Map<ListenableFuture<Void>, FutureUtils.ResultFunction<Void>> futures = new ConcurrentHashMap<>();

        // Messages with the same topic share one key in results, so the handle recorded last
        // replaces the earlier ones.
        for (final PublishMessage message : request.getMessages()) {
            final SettableFuture<Void> future = SettableFuture.create();
            final SettableFuture<Void> statusFuture = SettableFuture.create();
            futures.put(future, new BatchEntryCallback(message.getTopic(), results, statusFuture));

            // Each per-message request carries the batch's source message and the message's batch
            // size, topic, ordering flag and subscription ids; the other three flags are fixed to
            // false.
            final ClusterPublishRequest publishRequest =
                    new ClusterPublishRequest(request.getSource(), message.getBatchSize(), message.getTopic(), false, false,
                            false, message.isOrdered(), ImmutableList.copyOf(message.getSubscriptionIds()));

            final FutureResponseListener responseListener = new FutureResponseListener<>(future, publishRequest);

            // The local node id is passed as the source, so the processor handles each entry as a
            // request from this node.
            publisher.process(publishRequest, responseListener, nodeIds.getNodeId());
        }

        final SettableFuture<Object> batchFuture = SettableFuture.create();
        // fanOut receives the per-message futures with their result functions, the shared results
        // map and batchFuture, which the callback below waits on.
        FutureUtils.fanOut(futures, results, batchFuture);

        FutureUtils.addCallback(batchFuture, new BatchPublishCallback(response));
    }

    /**
     * Maps the outcome of the batch future to one reply on the sender's listener; every failure
     * branch responds once and then returns.
     */
    @VisibleForTesting
    static class BatchPublishCallback implements FutureCallback {

        private final ResponseListener response;

        public BatchPublishCallback(final ResponseListener response) {
            this.response = response;
        }

        public void onBatchResults(final @Nullable Map<String, ClientHandle> results) {
            response.respondOk(results);
        }

        @Override
        public void onFailure(final Throwable throwable) {

            // A single publish failure is answered with the status it maps to; when it maps to
            // none, FAILED is sent and the exception is reported.
            if (throwable instanceof PublishException) {
                final ResponseStatus status = ResponseStatus.fromException((PublishException) throwable);
                if (status != null) {
                    response.respond(status);
                    return;
                } else {
                    response.respond(ResponseStatus.FAILED);
                    ErrorReporter.report("Exception while handling batched publish request.", throwable);
                    return;
                }
            } else if (throwable instanceof CombinedException) {
                final CombinedException batchException = (CombinedException) throwable;
                final Iterator<Throwable> iterator = batchException.getThrowables().iterator();

                final Throwable firstThrowable = iterator.next();
                if (firstThrowable instanceof PublishException) {
                    final ResponseStatus status = ResponseStatus.fromException((PublishException) firstThrowable);

                    if (status == null) {
                        response.respond(ResponseStatus.FAILED);
                        ErrorReporter.report("Exception while handling batched publish request.", firstThrowable);
                        return;
                    }

                    final Class firstClass = firstThrowable.getClass();
                    while (iterator.hasNext()) {
                        final Throwable nextException = iterator.next();

                        // Class equality is tested first, so the cast to PublishException runs
                        // only on a throwable of the same class as the first one.
                        if (firstClass.equals(nextException.getClass()) &&
                                status == ResponseStatus.fromException((PublishException) nextException)) {
                            continue;
                        }

                        /* Differing exceptions in one batch: respond with FAILED and log an error. */
                        response.respond(ResponseStatus.FAILED);
                        logger.error("Got different Exceptions in BatchedException", batchException);
                        ErrorReporter.report("Exception while handling batched publish request.", nextException);
                        return;
                    }
                    response.respond(status);
                    return;
                }
            }

            // Reached for any other throwable type, and for a combined failure whose first
            // throwable is not a PublishException.
            response.respond(ResponseStatus.FAILED);
            ErrorReporter.report("Exception while handling batched publish request.", throwable);
        }

        @Override
        public void onSuccess(final @Nullable Object o) {
            // The batch value is cast to the client-handle map and sent as the OK payload.
            this.onBatchResults((Map<String, ClientHandle>) o);
        }
    }

    /**
     * Result function for one message: it stores the handle under its key in the shared map, then
     * completes its own status future.
     */
    private static class BatchEntryCallback implements FutureUtils.ResultFunction {

        final String clientId;
        final Map<String, ClientHandle> results;
        final SettableFuture<Void> future;

        private BatchEntryCallback(final String clientId, final Map<String, ClientHandle> results,
                                   final SettableFuture<Void> future) {
            this.clientId = clientId;
            this.results = results;
            this.future = future;
        }

        public void setResult(final ClientHandle result) {
            results.put(clientId, result);
            future.set(null);
        }

        @Override
        public void function(final Object result) {
            setResult((ClientHandle) result);
        }
    }
}
