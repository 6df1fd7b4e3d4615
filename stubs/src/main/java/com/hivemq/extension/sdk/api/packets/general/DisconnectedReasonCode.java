/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.packets.general;

/**
 * The reason code of an MQTT DISCONNECT, as extensions see it.
 */
public enum DisconnectedReasonCode {
    NORMAL_DISCONNECTION,
    SESSION_TAKEN_OVER,
    ADMINISTRATIVE_ACTION
}
