/*
 * Accepts a client lifecycle listener provider from an extension, rejects null, and hands the
 * provider to the ClientLifecycleListenerRegistry, which does the storing.
 */
package events.client;

import annotation.NotNull2;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.events.EventRegistry;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EventRegistryImpl implements EventRegistry {

    private final @NotNull2 ClientLifecycleListenerRegistry listenerRegistry;

    @Inject
    public EventRegistryImpl(final @NotNull2 ClientLifecycleListenerRegistry listenerRegistry) {
        this.listenerRegistry = listenerRegistry;
    }


    @Override
    public void setClientLifecycleEventListener(final @NotNull2 ClientLifecycleEventListenerProvider provider) {
        // Fails fast with a NullPointerException carrying this message, before the registry is
        // touched.
        Preconditions.checkNotNull(provider, "ClientLifecycleEventListenerProvider must never be null");
        listenerRegistry.registerListener(provider);
    }
}
