/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.consumer.options;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * The topic filters of a message consumer.
 */
public interface ModifiableConsumerOptions {

    CompletableFuture<Void> addTopicFilter(String topicFilter);

    CompletableFuture<Void> removeTopicFilter(String topicFilter);

    Set<String> getTopicFilters();
}
