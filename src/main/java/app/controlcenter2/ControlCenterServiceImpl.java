/*
 * Implements the extension-facing ControlCenterService by passing each call on to a
 * ControlCenterService2. Views, notifications, permission lookups and the authenticator go through
 * unchanged. The only thing this class adds is the ExtensionClassLoader given at construction,
 * which it sends along with every permission it registers.
 */
package app.controlcenter2;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.Notification;

import annotation.NotNull;

import classloader.ExtensionClassLoader;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControlCenterServiceImpl implements ControlCenterService
{
    private final @NotNull ControlCenterService2 registry;
    /**
     * Supplied once at construction and sent with each addPermission call, so interface callers
     * never pass a loader themselves.
     */
    private final @NotNull ExtensionClassLoader extensionClassLoader;

    public ControlCenterServiceImpl(final @NotNull ControlCenterService2 registry, final @NotNull ExtensionClassLoader extensionClassLoader)
    {
        this.registry = registry;
        this.extensionClassLoader = extensionClassLoader;
    }

    @Override
    public void addViews(final @NotNull Map<@NotNull ExtensionView, @NotNull List<ExtensionView>> views)
    {
        registry.addViews(views);
    }

    @Override
    public void addView(final @NotNull ExtensionView view)
    {
        registry.addView(view);
    }

    @Override
    public void addNotification(final @NotNull Notification notification)
    {
        registry.addNotification(notification);
    }

    @Override
    public void removeNotification(final @NotNull Notification notification)
    {
        registry.removeNotification(notification);
    }

    @Override
    public void addPermission(final @NotNull ControlCenterPermission permission)
    {
        // The interface method takes only the permission; the stored class loader is added here
        // before the call reaches the registry.
        registry.addPermission(permission, extensionClassLoader);
    }

    @Override
    public @NotNull Set<ControlCenterPermission> getAvailablePermissions()
    {
        // Returns the registry's set as it is, without copying it here.
        return registry.getPermissions();
    }

    @Override
    public boolean hasPermission(final @NotNull String username, final @NotNull String permission)
    {
        // The username and permission id are passed through unchanged, so any matching rules are
        // those of the registry.
        return registry.hasPermission(username, permission);
    }

    @Override
    public void setAuthenticator(final @NotNull ControlCenterAuthenticator authenticator)
    {
        // The interface names this setAuthenticator, but it calls registerAuthenticator, so
        // whether a later call replaces an earlier one is decided there.
        registry.registerAuthenticator(authenticator);
    }

}
