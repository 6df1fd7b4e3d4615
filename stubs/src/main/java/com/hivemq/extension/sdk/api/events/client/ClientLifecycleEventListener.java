/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.events.client;

/**
 * Told when an MQTT client connects to the node and when its connection ends.
 */
public interface ClientLifecycleEventListener {

    void onConnect(String clientId);

    void onDisconnect(String clientId);
}
