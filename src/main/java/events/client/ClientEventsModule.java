package events.client;

import com.google.inject.AbstractModule;
import com.hivemq.extension.sdk.api.events.EventRegistry;

/**
 * Binds the event registry that extensions use and the registry of their client lifecycle
 * listeners.
 */
public class ClientEventsModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClientLifecycleListenerRegistry.class).to(ClientLifecycleListenerRegistryImpl.class);
        bind(EventRegistry.class).to(EventRegistryImpl.class);
    }
}
