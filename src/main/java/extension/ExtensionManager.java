package extension;

import annotation.NotNull;
import annotation.Nullable;

import classloader.ExtensionClassLoader;

import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The extensions this node runs, found by their class loader, in the order they started; tells
 * its listeners when one is removed.
 */
@LazySingleton
public class ExtensionManager {

    private final @NotNull Map<ExtensionClassLoader, Extension> extensions = new ConcurrentHashMap<>();
    private final @NotNull Map<String, Long> startIndexes = new ConcurrentHashMap<>();
    private final @NotNull AtomicLong starts = new AtomicLong();
    private final @NotNull List<Consumer<Extension>> removedListeners = new CopyOnWriteArrayList<>();

    public void addExtension(@NotNull final Extension extension) {
        startIndexes.putIfAbsent(extension.getId(), starts.getAndIncrement());
        extensions.put(extension.getClassLoader(), extension);
    }

    /**
     * The listeners run first, so that they still find the extension and its start index.
     */
    public void removeExtension(@NotNull final Extension extension) {
        removedListeners.forEach(listener -> listener.accept(extension));
        extensions.remove(extension.getClassLoader());
        startIndexes.remove(extension.getId());
    }

    public @Nullable Extension getExtension(@NotNull final ExtensionClassLoader classLoader) {
        return extensions.get(classLoader);
    }

    public void addExtensionRemovedListener(@NotNull final Consumer<Extension> listener) {
        removedListeners.add(listener);
    }

    /**
     * The position of the extension with this id among those started, or Long.MAX_VALUE when no
     * such extension runs.
     */
    public long getStartIndex(@NotNull final String extensionId) {
        return startIndexes.getOrDefault(extensionId, Long.MAX_VALUE);
    }

    /**
     * The ids of extensions whose trial time ran out, with the time it did. The node reads no
     * extension licence, so no extension runs on a trial.
     */
    public @NotNull Map<String, Long> getTrialExpiredExtensions() {
        return ImmutableMap.of();
    }
}
