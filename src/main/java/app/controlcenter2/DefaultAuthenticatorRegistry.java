package app.controlcenter2;

import extension.ExtensionInfoComparator;
import extension.Extension;
import extension.ExtensionManager;

import classloader.ExtensionClassLoader;

import annotation.NotNull;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one authenticator per extension id, and a later add from the same extension
 * replaces the earlier one. The TreeMap is not thread-safe, so every access goes through the
 * read-write lock.
 */
public class DefaultAuthenticatorRegistry implements ControlCenterAuthenticatorRegistry
{
    private static final Logger LOG = LoggerFactory.getLogger(DefaultAuthenticatorRegistry.class);

    private final @NotNull Map<@NotNull String, @NotNull ControlCenterAuthenticator> authenticators;
    private final @NotNull ExtensionManager extensionManager;
    private final @NotNull ReadWriteLock lock;

    @Inject
    public DefaultAuthenticatorRegistry(final @NotNull ExtensionManager extensionManager)
    {
        this.extensionManager = extensionManager;
        // Ordered by ExtensionInfoComparator, so the map and list views come out in that order,
        // not in the order authenticators were added.
        authenticators = new TreeMap<>(new ExtensionInfoComparator(extensionManager));
        lock = new ReentrantReadWriteLock();

        //remove the authenticator of extensions reported to this listener
        extensionManager.addExtensionRemovedListener((extension) -> {
            if (extension.getControlCenter() != null)
            {
                removeAuthenticator(extension.getId());
            }
        });
    }

    /**
     * Adds a {@link ControlCenterAuthenticator} to the registry for a specific extension.
     *
     * @param authenticator the {@link ControlCenterAuthenticator} to add.
     */
    @Override
    public void addAuthenticator(final @NotNull ControlCenterAuthenticator authenticator)
    {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();

        try
        {
            // The authenticator's class must come from an ExtensionClassLoader. Otherwise the cast
            // throws ClassCastException and nothing is added.
            final ExtensionClassLoader extensionClassLoader = (ExtensionClassLoader) authenticator.getClass().getClassLoader();
            final Extension extension = extensionManager.getExtension(extensionClassLoader);
            // If no extension owns that class loader, the authenticator is dropped without a log
            // entry.
            if (extension != null)
            {
                authenticators.put(extension.getId(), authenticator);
                LOG.debug("Control Center authenticator added by extension '{}'.", extension.getId());
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Removes an {@link ControlCenterAuthenticator} from the registry for a specific extension.
     *
     * @param extensionId The extension that owns the authenticator.
     */
    @Override
    public void removeAuthenticator(final @NotNull String extensionId)
    {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();

        try
        {
            // Removing an id that has no authenticator changes nothing but is still logged.
            authenticators.remove(extensionId);
            LOG.debug("Control Center authenticator of extension '{}' removed.", extensionId);
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Returns an immutable map of all extensionId - {@link ControlCenterAuthenticator} mappings.
     *
     * @return A map of all extensionId - {@link ControlCenterAuthenticator} mappings}
     */
    @Override
    public @NotNull Map<@NotNull String, @NotNull ControlCenterAuthenticator> getAuthenticators()
    {
        final Lock readLock = lock.readLock();
        readLock.lock();

        try
        {
            // The copy is taken under the read lock, so callers get a snapshot that keeps the
            // sorted order and is not affected by later adds or removes.
            return ImmutableMap.copyOf(authenticators);

        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Returns an immutable list of all {@link ControlCenterAuthenticator}.
     *
     * @return A list of all {@link ControlCenterAuthenticator}
     */
    @Override
    public @NotNull List<@NotNull ControlCenterAuthenticator> getAuthenticatorList()
    {
        final Lock readLock = lock.readLock();
        readLock.lock();

        try
        {
            // The snapshot is in comparator order. toUnmodifiableList rejects null elements.
            return authenticators.values().stream().collect(Collectors.toUnmodifiableList());
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * @return {@code true} if any {@link ControlCenterAuthenticator}s are available
     */
    @Override
    public boolean hasAuthenticators()
    {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try
        {
            return !authenticators.isEmpty();
        }
        finally
        {
            readLock.unlock();
        }
    }
}
