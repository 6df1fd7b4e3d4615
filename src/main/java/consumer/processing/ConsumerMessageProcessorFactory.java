/*
 * Builds ConsumerMessageProcessor instances for a given MessageQueue. The context, queue handler,
 * metric registry and configuration are injected once and shared by every processor it creates.
 * The queue is the only per-processor argument.
 */
package consumer.processing;

import annotation.NotNull2;

import config.ConfigReader;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import queue.MessageQueue;
import queue.MessageQueueHandler;

import context.ConsumerContext;

import javax.inject.Inject;

@LazySingleton
public class ConsumerMessageProcessorFactory {

    private final @NotNull2 ConsumerContext consumerContext;
    private final @NotNull2 MessageQueueHandler queueHandler;
    private final @NotNull2 MetricRegistry metricRegistry;
    private final @NotNull2 ConfigReader configuration;

    @Inject
    public ConsumerMessageProcessorFactory(
            final @NotNull2 ConsumerContext consumerContext,
            final @NotNull2 MessageQueueHandler queueHandler,
            final @NotNull2 MetricRegistry metricRegistry,
            final @NotNull2 ConfigReader configuration) {
        this.consumerContext = consumerContext;
        this.queueHandler = queueHandler;
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
    }

    /**
     * Each call returns a new processor that has not started; the caller must run it on a thread
     * and stop it with stop().
     */
    public @NotNull2 ConsumerMessageProcessor createProcessor(final @NotNull2 MessageQueue messageQueue) {
        return new ConsumerMessageProcessor(
                messageQueue, consumerContext, queueHandler, metricRegistry, configuration);
    }
}
