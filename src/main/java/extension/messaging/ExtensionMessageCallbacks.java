package extension.messaging;

import annotation.NotNull;
import annotation.Nullable;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.services.cluster.messaging.ClusterMessageCallback;

import extension.ExtensionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * The callbacks of the extensions on this node that answer their cluster messages, by extension
 * id; an extension's callback goes when it is removed.
 */
@LazySingleton
public class ExtensionMessageCallbacks {

    private final @NotNull Map<String, ClusterMessageCallback> callbacks = new ConcurrentHashMap<>();

    @Inject
    public ExtensionMessageCallbacks(@NotNull final ExtensionManager extensionManager) {
        extensionManager.addExtensionRemovedListener(extension -> callbacks.remove(extension.getId()));
    }

    public void set(@NotNull final String extensionId, @NotNull final ClusterMessageCallback callback) {
        callbacks.put(extensionId, callback);
    }

    public @Nullable ClusterMessageCallback get(@NotNull final String extensionId) {
        return callbacks.get(extensionId);
    }
}
