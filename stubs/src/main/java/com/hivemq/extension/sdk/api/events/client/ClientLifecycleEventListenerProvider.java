/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.events.client;

/**
 * An extension's source of listeners to the connects and disconnects of clients.
 */
public interface ClientLifecycleEventListenerProvider {

    ClientLifecycleEventListener getListener();
}
