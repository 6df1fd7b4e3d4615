package extension;

import annotation.NotNull;
import annotation.Nullable;

import classloader.ExtensionClassLoader;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

/**
 * An extension the node runs: its id, its class loader and, if it uses the Control Center, the
 * Control Center service it was given.
 */
public final class Extension {

    private final @NotNull String id;
    private final @NotNull ExtensionClassLoader classLoader;
    private final @Nullable ControlCenterService controlCenter;

    public Extension(@NotNull final String id, @NotNull final ExtensionClassLoader classLoader,
                     @Nullable final ControlCenterService controlCenter) {
        this.id = id;
        this.classLoader = classLoader;
        this.controlCenter = controlCenter;
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull ExtensionClassLoader getClassLoader() {
        return classLoader;
    }

    public @Nullable ControlCenterService getControlCenter() {
        return controlCenter;
    }
}
