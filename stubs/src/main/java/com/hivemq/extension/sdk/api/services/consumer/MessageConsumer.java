/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

/**
 * An extension's receiver of the messages published to its topic filters.
 */
public interface MessageConsumer {

    void consume(ConsumerInput input, ConsumerOutput output);
}
