/*
 * Defines how client lifecycle listener providers are stored per extension, removed again, and
 * read as a map keyed by string.
 */
package events.client;

import annotation.NotNull2;

import classloader.ExtensionClassLoader;

import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import java.util.Map;

public interface ClientLifecycleListenerRegistry {

    void registerListener(@NotNull2 ClientLifecycleEventListenerProvider provider);

    /**
     * The string argument is the key under which registerListener stored the provider.
     */
    void unregisterListener(@NotNull2 ExtensionClassLoader classLoader, @NotNull2 String clientId);

    @NotNull2 Map<@NotNull2 String, @NotNull2 ClientLifecycleEventListenerProvider> getListeners();
}
