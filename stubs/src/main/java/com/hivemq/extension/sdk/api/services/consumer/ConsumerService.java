/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;

/**
 * Where an extension registers its message consumers.
 */
public interface ConsumerService {

    /**
     * @return the options of the consumer, to which the extension adds the topic filters it
     *         consumes.
     */
    ModifiableConsumerOptions addConsumer(String name, MessageConsumer consumer);
}
