/*
 * Resolves a SharedMessagesRequest to an immutable list of messages by polling the local
 * QueueService for the request's subscription with a fixed timeout. A not-responsible answer polls
 * at once, and a retry tick wraps the same poll in a PollTask for scheduleRetry. A timeout is
 * logged at trace level and passed to retryAfterDelay. In both poll paths the future follows the
 * poll's own future.
 */
package app.cluster.queue;

import annotation.NotNull;

import app.request2.SharedMessagesRequest;

import app.retry.FutureRequest;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;

import queue.QueueService;

import message.Message;

import serialization.MessageListTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@link SharedMessagesRequest} responses.
 *
 */
public class PollCallback extends FutureRequest<ImmutableList<Message>, SharedMessagesRequest> {

    private static final Logger logger = LoggerFactory.getLogger(PollCallback.class);

    private final @NotNull QueueService queueService;

    /**
     * Millisecond timeout handed unchanged to both poll calls; the constructor does no range
     * check, so zero or negative values reach QueueService as given.
     */
    private final int timeoutMillis;

    public PollCallback(final @NotNull QueueService queueService, final int timeoutMillis) {

        this.queueService = queueService;

        this.timeoutMillis = timeoutMillis;

    }

    @Override
    public void onNotResponsible() {

        future.setFuture(queueService.poll(request.getSubscription(), timeoutMillis));

    }

    @Override
    public void onRetryTick() {

        // This scheduleRetry call passes no executor, unlike the session callbacks that also pass
        // retryExecutor.
        scheduleRetry(new PollTask(future, request, queueService, timeoutMillis));

    }

    @Override
    public void onRetry() {

        logger.trace("Client queue poll request timed out");

        // A class literal cannot express ImmutableList<Message>, so the generic response type
        // comes from MessageListTypes.
        retryAfterDelay(MessageListTypes.messageListClass());

    }

    /**
     * Static and built from explicit values, so it holds the request reference taken at
     * construction and does not see later changes to the callback's request field.
     */
    private static class PollTask implements Runnable {

        private final @NotNull SettableFuture<ImmutableList<Message>> future;
        private final @NotNull SharedMessagesRequest request;
        private final @NotNull QueueService queueService;
        private final int timeoutMillis;

        PollTask(final @NotNull SettableFuture<ImmutableList<Message>> future, final @NotNull SharedMessagesRequest request, final @NotNull QueueService queueService, final int timeoutMillis) {

            this.future = future;
            this.request = request;
            this.queueService = queueService;
            this.timeoutMillis = timeoutMillis;

        }

        @Override
        public void run() {

            // Same poll as in onNotResponsible, run with the values captured at construction.
            future.setFuture(queueService.poll(request.getSubscription(), timeoutMillis));

        }

    }

}
