/*
 * Holds a consumer's set of topic filters and tells registered TopicFilterListeners when a filter
 * is added or removed. Each change validates the filter first and notifies only if the set
 * actually changed. The listeners' futures are collected and merged into one CompletableFuture for
 * the caller. Both sets are concurrent, so filters and listeners can be changed from different
 * threads.
 */
package extension.consumer;

import annotation.NotNull2;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;

import extension.FutureConverter;

import app.futures.FutureUtils;

import queue.TopicFilterValidator;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class ConsumerOptionsImpl implements ModifiableConsumerOptions {

    private final Set<String> topicFilters;
    private final Set<TopicFilterListener> consumers;

    public ConsumerOptionsImpl(final @NotNull2 Set<String> topicFilters) {
        // The given filters are copied into a concurrent set, so later changes to the caller's set
        // do not affect this object.
        this.topicFilters = ConcurrentHashMap.newKeySet();
        this.topicFilters.addAll(topicFilters);
        this.consumers = ConcurrentHashMap.newKeySet();
    }

    @Override
    public @NotNull2 CompletableFuture<Void> addTopicFilter(@NotNull2 final String topicFilter) {
        // Validation runs before the set is touched, so a filter rejected by the validator is
        // neither stored nor passed to listeners.
        TopicFilterValidator.validate(topicFilter);

        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
        // Adding a filter that is already present leaves the builder empty, so no listener is
        // called and the combined future is built from an empty list.
        if (topicFilters.add(topicFilter)) {
            notifyTopicFilterAdded(topicFilter, builder);
        }
        return FutureConverter.toCompletableFuture(FutureUtils.allOf(builder.build()));
    }

    @Override
    public @NotNull2 CompletableFuture<Void> removeTopicFilter(@NotNull2 final String topicFilter) {
        TopicFilterValidator.validate(topicFilter);

        final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();
        // Removing an absent filter likewise calls no listener.
        if (topicFilters.remove(topicFilter)) {
            notifyTopicFilterRemoved(topicFilter, builder);
        }
        return FutureConverter.toCompletableFuture(FutureUtils.allOf(builder.build()));
    }

    @Override
    public @NotNull2 Set<String> getTopicFilters() {
        // Returns a snapshot, so the caller cannot change the stored filters through it.
        return ImmutableSet.copyOf(topicFilters);
    }

    public void addConsumer(final @NotNull2 TopicFilterListener consumer) {
        consumers.add(consumer);
    }

    public void clearConsumers() {
        consumers.clear();
    }

    /**
     * Each listener is called with its own class loader as the context loader, restored
     * afterwards. If one listener throws, the loader is still restored, but the exception
     * propagates and later listeners are skipped.
     */
    public void notifyTopicFilterAdded(
            final @NotNull2 String topicFilter, final @NotNull2 ImmutableList.Builder<ListenableFuture<Void>> builder) {
        for (final TopicFilterListener consumer : consumers) {
            final ClassLoader defaultClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                final ClassLoader extensionClassLoader = consumer.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(extensionClassLoader);
                builder.add(consumer.onTopicFilterAdded(topicFilter));
            } finally {
                Thread.currentThread().setContextClassLoader(defaultClassLoader);
            }
        }
    }

    public void notifyTopicFilterRemoved(
            final @NotNull2 String topicFilter, final @NotNull2 ImmutableList.Builder<ListenableFuture<Void>> builder) {
        for (final TopicFilterListener consumer : consumers) {
            final ClassLoader defaultClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                final ClassLoader extensionClassLoader = consumer.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(extensionClassLoader);
                builder.add(consumer.onTopicFilterRemoved(topicFilter));
            } finally {
                Thread.currentThread().setContextClassLoader(defaultClassLoader);
            }
        }
    }

    /**
     * Equality and hash use only the topic filters; registered listeners are ignored, so two
     * options with the same filters are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ConsumerOptionsImpl that = (ConsumerOptionsImpl) o;

        return topicFilters != null
                ? topicFilters.equals(that.topicFilters)
                : that.topicFilters == null;
    }

    @Override
    public int hashCode() {
        return topicFilters != null
                ? topicFilters.hashCode()
                : 0;
    }

    /**
     * Each callback returns a future that becomes part of the combined future returned by
     * addTopicFilter or removeTopicFilter.
     */
    public interface TopicFilterListener {
        @NotNull2 ListenableFuture<Void> onTopicFilterAdded(@NotNull2 String topicFilter);

        @NotNull2 ListenableFuture<Void> onTopicFilterRemoved(@NotNull2 String topicFilter);
    }
}
