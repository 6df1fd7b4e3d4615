/*
 * Shows a message to extensions as a PublishPacket, reading the wrapped message on each call.
 */
package packets;

import annotation.NotNull;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import message.Message;

/**
 * A published message as extensions see it.
 */
public class PublishPacketWrapper implements PublishPacket {

    private final @NotNull Message message;

    public PublishPacketWrapper(@NotNull final Message message) {
        this.message = message;
    }

    @Override
    public @NotNull String getTopic() {
        return message.getTopic();
    }

    @Override
    public @NotNull byte[] getPayload() {
        // Each call returns a new copy, so an extension that changes the array leaves the
        // message's payload as it was.
        return message.getPayload().clone();
    }
}
