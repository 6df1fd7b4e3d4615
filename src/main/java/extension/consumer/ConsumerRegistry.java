/*
 * Keeps each extension message consumer by name with its queue, options, processor and worker
 * thread. addConsumer builds these and starts the thread, deliver puts matching messages on each
 * queue for the processor to hand on, and the consumers of a removed extension are stopped and
 * dropped by matching their class loader. The registry is also the queue handler given to every
 * processor, and its handler methods only log.
 */
package extension.consumer;

import annotation.NotNull;

import classloader.ExtensionClassLoader;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;

import config.ConfigReader;

import consumer.processing.ConsumerMessageProcessor;
import consumer.processing.ConsumerMessageProcessorFactory;

import context.ConsumerContext;

import extension.ExtensionManager;

import message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import queue.MessageQueue;
import queue.MessageQueueHandler;
import queue.QueuedMessage;
import queue.TopicFilterValidator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * The message consumers of the extensions on this node, by name: each has its queue and a thread
 * that hands it the messages published on this node to its topic filters. An extension's consumers
 * go when it is removed.
 */
@LazySingleton
public class ConsumerRegistry implements ConsumerService, MessageQueueHandler {

    private static final Logger log = LoggerFactory.getLogger(ConsumerRegistry.class);

    private final @NotNull ConsumerMessageProcessorFactory processors;
    private final @NotNull Map<String, Registered> consumers = new ConcurrentHashMap<>();

    @Inject
    public ConsumerRegistry(@NotNull final ConsumerContext context, @NotNull final MetricRegistry metricRegistry,
                            @NotNull final ConfigReader configReader, @NotNull final ExtensionManager extensionManager) {
        // Passing this makes the registry the MessageQueueHandler of every processor the factory
        // creates.
        this.processors = new ConsumerMessageProcessorFactory(context, this, metricRegistry, configReader);
        // Registered in the constructor, so consumers are cleaned up for any extension removed
        // after this registry exists.
        extensionManager.addExtensionRemovedListener(extension -> remove(extension.getClassLoader()));
    }

    /**
     * A second consumer of the same name replaces the first.
     */
    @Override
    public @NotNull ModifiableConsumerOptions addConsumer(@NotNull final String name, @NotNull final MessageConsumer consumer) {
        final MessageQueue queue = new MessageQueue(name, consumer);
        // The class loader of the consumer's class is kept so that remove can find the consumers
        // an extension added; the options start from an empty set of topic filters.
        final Registered registered = new Registered(consumer.getClass().getClassLoader(), queue,
                new ConsumerOptionsImpl(ImmutableSet.of()), processors.createProcessor(queue));
        final Thread thread = new Thread(registered.processor, "extension-consumer-" + name);
        // A daemon thread does not keep the JVM running.
        thread.setDaemon(true);
        // Set before the entry is put in the map, because stop, which may run from remove on
        // another thread, interrupts this thread.
        registered.thread = thread;
        final Registered replaced = consumers.put(name, registered);
        if (replaced != null) {
            // The old consumer's processor is stopped and its thread interrupted; its queue is not
            // drained here.
            replaced.stop();
        }
        thread.start();
        return registered.options;
    }

    /**
     * Queues the message for each consumer with a topic filter that matches its topic.
     */
    public void deliver(@NotNull final Message message) {
        consumers.forEach((name, registered) -> {
            // anyMatch queues the message once per consumer, even when several of its filters
            // match, and tags it with that consumer's name.
            if (registered.options.getTopicFilters().stream().anyMatch(filter -> TopicFilterValidator.matches(filter, message.getTopic()))) {
                registered.queue.add(new QueuedMessage(name, message));
            }
        });
    }

    private void remove(@NotNull final ExtensionClassLoader classLoader) {
        // Compares class loaders by identity, so only consumers whose class came from this
        // extension's loader are stopped and removed.
        consumers.values().removeIf(registered -> {
            if (registered.classLoader != classLoader) {
                return false;
            }
            registered.stop();
            return true;
        });
    }

    /**
     * The consumers take the messages published on this node as they are published.
     */
    @Override
    public void onPublishAvailable(@NotNull final String group) {
        log.trace("Messages for consumer {} are available.", group);
    }

    @Override
    public void acknowledge(@NotNull final QueuedMessage message) {
        log.trace("Consumer {} is done with a message on topic {}.", message.getTopic(), message.getMessage().getTopic());
    }

    @Override
    public void releaseThrottle() {
        log.debug("The queue of an extension consumer is short again.");
    }

    private static class Registered {

        private final @NotNull ClassLoader classLoader;
        private final @NotNull MessageQueue queue;
        private final @NotNull ConsumerOptionsImpl options;
        private final @NotNull ConsumerMessageProcessor processor;
        private Thread thread;

        Registered(@NotNull final ClassLoader classLoader, @NotNull final MessageQueue queue, @NotNull final ConsumerOptionsImpl options,
                   @NotNull final ConsumerMessageProcessor processor) {
            this.classLoader = classLoader;
            this.queue = queue;
            this.options = options;
            this.processor = processor;
        }

        /**
         * Stops the processor, then interrupts its thread, which must have been set before this is
         * called.
         */
        void stop() {
            processor.stop();
            thread.interrupt();
        }
    }
}
