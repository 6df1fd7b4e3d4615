/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.packets.general;

/**
 * The user properties of an MQTT packet, as extensions see them.
 */
public interface UserProperties {
}
