/*
 * Runs a worker loop that takes messages off a MessageQueue, hands each one to the extension
 * consumer registered for its topic, and acknowledges it through the MessageQueueHandler once
 * handling is finished. Synchronous consumers are acknowledged on the loop thread. Async consumers
 * are acknowledged later from a future callback, and the shared asyncInFlight count covers the
 * time in between. Global and per-topic counters in the shared MetricRegistry record processed,
 * timed-out and failed messages. The loop also watches the queue size against a configured
 * threshold and releases the handler's throttle when the backlog shrinks.
 */
package consumer.processing;

import annotation.NotNull2;
import annotation.Nullable2;

import config.ConfigReader;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;

import queue.MessageQueue;
import queue.MessageQueueHandler;
import queue.QueuedMessage;

import context.ConsumerContext;

import metrics.MetricNames;

import extension.consumer.ConsumerInputImpl;
import extension.consumer.ConsumerOutputImpl;

import errors.ErrorReporter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to be run on its own thread; stop() can be called from another thread to end the loop.
 */
public class ConsumerMessageProcessor implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerMessageProcessor.class);

    /**
     * Starts false and the loop keeps going while it is false; stop() sets it to true, and the
     * loop ends after the current iteration.
     */
    private final AtomicBoolean running;
    private final @NotNull2 Counter processedCounter;
    private final @NotNull2 Counter asyncTimedOutCounter;
    private final @NotNull2 Counter exceptionalCounter;
    private final @NotNull2 MetricRegistry metricRegistry;

    private final @NotNull2 MessageQueue messageQueue;
    private final @NotNull2 ConsumerContext consumerContext;
    private final @NotNull2 MessageQueueHandler queueHandler;
    /**
     * Queue size above which the loop marks itself throttled, read from
     * "extension.consumer.poll-threshold".
     */
    private final int pollThreshold;

    ConsumerMessageProcessor(
            final @NotNull2 MessageQueue messageQueue,
            final @NotNull2 ConsumerContext consumerContext,
            final @NotNull2 MessageQueueHandler queueHandler,
            final @NotNull2 MetricRegistry metricRegistry,
            final @NotNull2 ConfigReader configuration) {
        running = new AtomicBoolean(false);
        this.messageQueue = messageQueue;
        this.consumerContext = consumerContext;
        this.queueHandler = queueHandler;
        this.processedCounter = metricRegistry.counter(MetricNames.CONSUMER_PROCESSED.getName());
        this.asyncTimedOutCounter = metricRegistry.counter(MetricNames.CONSUMER_ASYNC_TIMED_OUT.getName());
        this.exceptionalCounter = metricRegistry.counter(MetricNames.CONSUMER_EXCEPTIONAL.getName());
        this.pollThreshold = configuration.getInt("extension.consumer.poll-threshold");
        this.metricRegistry = metricRegistry;
    }

    @Override
    public void run() {
        boolean throttled = false;
        // Each pass handles exactly one message, so the stop flag is re-checked between messages.
        while (!running.get()) {
            try {
                final QueuedMessage queuedMessage = messageQueue.poll();
                // Release the throttle once the queue drops back below the threshold
                if (messageQueue.size() > pollThreshold) {
                    throttled = true;
                } else {
                    if (throttled) {
                        queueHandler.releaseThrottle();
                    }
                    throttled = false;
                }

                final MessageConsumer consumer = messageQueue.getConsumer(queuedMessage.getTopic());

                // With no consumer for the topic, the message is still acknowledged so it does not
                // stay pending, but no processed counter is incremented.
                if (consumer == null) {
                    queueHandler.acknowledge(queuedMessage);
                    continue;
                }

                // Fetched before the consumer runs so that the success, error and async paths can
                // all increment the same per-topic counter.
                final Counter processedTopicCounter = processedCounterFor(queuedMessage);

                final ClassLoader defaultClassLoader = Thread.currentThread().getContextClassLoader();
                // Extension code runs with its own class loader as the context loader. The finally
                // block restores the previous loader even on the continue in the catch, because
                // finally runs before control leaves the try.
                Thread.currentThread().setContextClassLoader(consumer.getClass().getClassLoader());

                // A fresh output per message; after consume() returns, it tells whether the
                // consumer went async and supplies the future to wait on.
                final ConsumerOutputImpl consumerOutput = new ConsumerOutputImpl(consumerContext);

                try {
                    consumer.consume(new ConsumerInputImpl(queuedMessage.getMessage()), consumerOutput);
                } catch (final Throwable throwable) {
                    logger.error(
                            "Uncaught exception thrown in extension consumer '"
                                    + queuedMessage.getTopic()
                                    + "', Extensions are responsible"
                                    + " on their own to handle exceptions.",
                            throwable);
                    exceptionalCounter.inc();
                    exceptionalCounterFor(queuedMessage).inc();
                    queueHandler.acknowledge(queuedMessage);
                    processedCounter.inc();
                    processedTopicCounter.inc();
                    ErrorReporter.report(throwable);
                    continue;
                } finally {
                    Thread.currentThread().setContextClassLoader(defaultClassLoader);
                }

                // The message is not acknowledged here; acknowledgement moves into the callback,
                // and the loop goes on to the next message without waiting.
                if (consumerOutput.isAsync()) {
                    // Incremented before the callback is attached, so the count is never
                    // decremented before it has been raised, even if the future is already
                    // complete.
                    messageQueue.asyncInFlight().incrementAndGet();
                    final SettableFuture<Boolean> future = consumerOutput.getFuture();
                    Preconditions.checkNotNull(future);
                    Futures.addCallback(
                            future,
                            new FutureCallback<Boolean>() {
                                @Override
                                public void onSuccess(final @Nullable2 Boolean result) {
                                    // A false result means the async consumer timed out
                                    if (result != null && !result) {
                                        timedOutCounter(queuedMessage).inc();
                                        asyncTimedOutCounter.inc();
                                    }
                                    messageQueue.asyncInFlight().decrementAndGet();
                                    queueHandler.acknowledge(queuedMessage);
                                    processedCounter.inc();
                                    processedTopicCounter.inc();
                                }

                                @Override
                                public void onFailure(@NotNull2 final Throwable throwable) {
                                    processedCounter.inc();
                                    processedTopicCounter.inc();
                                    exceptionalCounter.inc();
                                    logger.error(
                                            "Uncaught exception while processing message"
                                                    + " for extension consumers",
                                            throwable);
                                    // Both callback paths decrement the in-flight count and
                                    // acknowledge, so every async message is released whichever
                                    // way its future ends.
                                    messageQueue.asyncInFlight().decrementAndGet();
                                    queueHandler.acknowledge(queuedMessage);
                                }
                            },
                            MoreExecutors.directExecutor());
                    continue;
                }

                // Synchronous path: the consumer returned normally without going async.
                processedCounter.inc();
                processedTopicCounter.inc();
                queueHandler.acknowledge(queuedMessage);

            } catch (final InterruptedException ignored) {
            } catch (final Throwable throwable) {
                logger.error(
                        "Uncaught exception while processing messages" + " for extension consumers", throwable);
                ErrorReporter.report(throwable);
            }
        }
    }

    /**
     * MetricRegistry.counter returns the existing counter for a name or creates it. For example,
     * topic "a/b" maps to "com.hivemq.extension.consumer.messages.async.timed-out.a/b.count", and
     * the same counter is reused for every message on that topic. The two helpers below build
     * their names the same way.
     */
    private @NotNull2 Counter timedOutCounter(final QueuedMessage queuedMessage) {
        return metricRegistry.counter(
                "com.hivemq.extension.consumer.messages.async.timed-out."
                        + queuedMessage.getTopic()
                        + ".count");
    }

    private @NotNull2 Counter exceptionalCounterFor(final QueuedMessage queuedMessage) {
        return metricRegistry.counter(
                "com.hivemq.extension.consumer.messages.exceptional."
                        + queuedMessage.getTopic()
                        + ".count");
    }

    private @NotNull2 Counter processedCounterFor(final QueuedMessage queuedMessage) {
        return metricRegistry.counter(
                "com.hivemq.extension.consumer.messages.processed."
                        + queuedMessage.getTopic()
                        + ".count");
    }

    public void stop() {
        running.set(true);
    }
}
