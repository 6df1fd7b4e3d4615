package queue;

import annotation.NotNull;
import annotation.Nullable;

import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The messages queued for one extension message consumer, in the order they came.
 */
public class MessageQueue {

    private final @NotNull String name;
    private final @NotNull MessageConsumer consumer;
    private final @NotNull BlockingQueue<QueuedMessage> messages = new LinkedBlockingQueue<>();
    private final @NotNull AtomicInteger asyncInFlight = new AtomicInteger();

    public MessageQueue(@NotNull final String name, @NotNull final MessageConsumer consumer) {
        this.name = name;
        this.consumer = consumer;
    }

    public void add(@NotNull final QueuedMessage message) {
        messages.add(message);
    }

    /**
     * Waits for the next message.
     */
    public @NotNull QueuedMessage poll() throws InterruptedException {
        return messages.take();
    }

    public int size() {
        return messages.size();
    }

    /**
     * @return the consumer of the messages queued under this name, or null for another name.
     */
    public @Nullable MessageConsumer getConsumer(@NotNull final String topic) {
        return name.equals(topic) ? consumer : null;
    }

    /**
     * @return the messages that the consumer handles asynchronously now.
     */
    public @NotNull AtomicInteger asyncInFlight() {
        return asyncInFlight;
    }
}
