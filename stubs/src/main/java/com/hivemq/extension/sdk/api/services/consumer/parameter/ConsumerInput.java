/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

/**
 * The message a {@code MessageConsumer} receives.
 */
public interface ConsumerInput {

    PublishPacket getPublish();
}
