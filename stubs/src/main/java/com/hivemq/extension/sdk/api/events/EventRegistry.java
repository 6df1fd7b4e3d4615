/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.events;

import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

/**
 * Where an extension registers its listeners of events.
 */
public interface EventRegistry {

    void setClientLifecycleEventListener(ClientLifecycleEventListenerProvider provider);
}
