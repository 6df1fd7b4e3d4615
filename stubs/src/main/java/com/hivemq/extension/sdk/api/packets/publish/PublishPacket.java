/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.packets.publish;

/**
 * An MQTT PUBLISH, as extensions see it.
 */
public interface PublishPacket {

    String getTopic();

    byte[] getPayload();
}
