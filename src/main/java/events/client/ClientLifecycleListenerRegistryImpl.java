/*
 * Keeps one client lifecycle listener provider per extension id. The map is ordered by an
 * extension comparator and guarded by a read-write lock. Registering a provider also hooks a
 * DisconnectListener into the ExtensionManager. When that extension is removed, the listener calls
 * unregisterListener, which drops the entry and fires a user event on each active channel. Readers
 * get an immutable snapshot and never see the live map.
 */
package events.client;

import annotation.NotNull2;

import extension.Extension;
import extension.ExtensionInfoComparator;
import extension.ExtensionManager;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import classloader.ExtensionClassLoader;

import limit.LimitProvider;

import lifecycle.ClientLifecycleEvents;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ClientLifecycleListenerRegistryImpl implements ClientLifecycleListenerRegistry {

    private final @NotNull2 Map<@NotNull2 String, @NotNull2 ClientLifecycleEventListenerProvider> listeners;
    private final @NotNull2 ExtensionManager classLoaderResolver;
    private final @NotNull2 LimitProvider pipelineRegistry;
    private final @NotNull2 ReadWriteLock lock;

    @Inject
    public ClientLifecycleListenerRegistryImpl(
            final @NotNull2 ExtensionManager classLoaderResolver,
            final @NotNull2 LimitProvider pipelineRegistry) {
        this.classLoaderResolver = classLoaderResolver;
        this.pipelineRegistry = pipelineRegistry;
        lock = new ReentrantReadWriteLock();
        // The TreeMap orders keys with the extension comparator rather than by plain string order,
        // so getListeners iterates in that order.
        listeners = new TreeMap<>(new ExtensionInfoComparator(classLoaderResolver));
    }

    @Override
    public void registerListener(final @NotNull2 ClientLifecycleEventListenerProvider provider) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // The provider's class must have been loaded by an ExtensionClassLoader; any other
            // loader makes this cast throw ClassCastException.
            final ExtensionClassLoader classLoader = (ExtensionClassLoader) provider.getClass().getClassLoader();
            final Extension extension = classLoaderResolver.getExtension(classLoader);
            // A provider whose loader maps to no known extension is silently ignored.
            if (extension != null) {
                // A second registration from the same extension replaces the earlier provider, and
                // each registration adds another removal listener.
                listeners.put(extension.getId(), provider);
                // The extension id is passed into the clientId slot, so the later unregister
                // removes the same key that was just stored.
                classLoaderResolver.addExtensionRemovedListener(new DisconnectListener(extension.getId(), this, classLoader));
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void unregisterListener(final @NotNull2 ExtensionClassLoader classLoader, final @NotNull2 String clientId) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // Channels are notified only if an entry was actually removed, so a repeated or
            // unknown unregister does nothing.
            if (listeners.remove(clientId) != null){
                // Notify every active channel that the provider is gone
                pipelineRegistry.getChannels().forEach(entry -> {
                    if (entry.getValue().isActive()) {
                        entry.getValue()
                                .pipeline()
                                .fireUserEventTriggered(new ClientLifecycleEvents.UserEventTriggered(classLoader, clientId));
                    }
                });
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public @NotNull2 Map<@NotNull2 String, @NotNull2 ClientLifecycleEventListenerProvider> getListeners() {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // The copy is taken under the read lock. Callers get a stable, ordered snapshot that
            // later registrations do not change and that cannot be modified.
            return ImmutableMap.copyOf(listeners);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Callback handed to the ExtensionManager; it is called with an extension when that extension
     * is removed.
     */
    static class DisconnectListener implements Consumer<Extension> {

        private final @NotNull2 String clientId;
        private final @NotNull2 ClientLifecycleListenerRegistry registry;
        private final @NotNull2 ExtensionClassLoader classLoader;

        DisconnectListener(
                final @NotNull2 String clientId,
                final @NotNull2 ClientLifecycleListenerRegistry registry,
                final @NotNull2 ExtensionClassLoader classLoader) {
            this.clientId = clientId;
            this.registry = registry;
            this.classLoader = classLoader;
        }

        @Override
        public void accept(final @NotNull2 Extension extension) {
            // Unregisters only when both the id and the class loader match. A removed extension
            // with the same id but a different or null loader leaves this registration in place.
            if (extension.getId().equals(clientId) && extension.getClassLoader() != null && extension.getClassLoader().equals(classLoader)) {
                registry.unregisterListener(classLoader, clientId);
            }
        }
    }
}
