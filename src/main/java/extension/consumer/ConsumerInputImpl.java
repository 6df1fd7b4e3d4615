/*
 * Adapts an internal Message to the extension SDK's ConsumerInput by wrapping it in a
 * PublishPacketWrapper.
 */
package extension.consumer;

import annotation.NotNull2;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;

import packets.PublishPacketWrapper;

import message.Message;

public class ConsumerInputImpl implements ConsumerInput {

    @NotNull2
    private final PublishPacket publish;

    public ConsumerInputImpl(@NotNull2 final Message message) {
        // The wrapper is built once here, so every getPublish call returns the same object.
        this.publish = new PublishPacketWrapper(message);
    }

    @Override
    public @NotNull2 PublishPacket getPublish() {
        return publish;
    }
}
