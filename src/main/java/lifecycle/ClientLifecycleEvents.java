package lifecycle;

import annotation.NotNull;

import classloader.ExtensionClassLoader;

/**
 * The events about extensions' client lifecycle listeners that pass through a client's channel
 * pipeline.
 */
public final class ClientLifecycleEvents {

    private ClientLifecycleEvents() {
    }

    /**
     * Fired on the pipeline of every active client channel when an extension's client lifecycle
     * listener provider is removed, so that handlers drop what they hold of it.
     */
    public static class UserEventTriggered {

        private final @NotNull ExtensionClassLoader classLoader;
        private final @NotNull String extensionId;

        public UserEventTriggered(@NotNull final ExtensionClassLoader classLoader, @NotNull final String extensionId) {
            this.classLoader = classLoader;
            this.extensionId = extensionId;
        }

        public @NotNull ExtensionClassLoader getClassLoader() {
            return classLoader;
        }

        public @NotNull String getExtensionId() {
            return extensionId;
        }
    }
}
