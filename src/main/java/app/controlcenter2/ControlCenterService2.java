package app.controlcenter2;

import classloader.ExtensionClassLoader;
import alarm.Alarm;
import annotation.NotNull2;
import annotation.Nullable2;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.Notification;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lets extensions place views, notifications, permissions and authenticators in the Control
 * Center. It also keeps per-user permission ids.
 */
public interface ControlCenterService2 {

    /**
     * Register a map of views and their sub views that will be displayed in the Control Center
     *
     * @param views the views and their sub views with a map.
     * @throws NullPointerException if the view map is null or any of the views or sub views is null.
     */
    void addViews(@NotNull2 Map<ExtensionView, @NotNull2 List<ExtensionView>> views);


    /**
     * Register a view that will be displayed in the Control Center
     *
     * @param view the view that should be registered in the Control Center.
     * @throws NullPointerException if the view is null.
     */
    void addView(@NotNull2 ExtensionView view);

    /**
     * Add a notification that will be shown in the Control Center. A notification has to be
     * longer than 0 characters, shorter or equal to 100 characters and must not be null.
     *
     * @param notification the notification that must be shown in the control center.
     * @throws NullPointerException if the message is null.
     * @throws IllegalArgumentException if the message is longer than 100 characters.
     * @throws IllegalArgumentException if the message is empty.
     */
    void addNotification(@NotNull2 Notification notification);

    /**
     * Remove a notification of the Control Center. If the notification
     * does not exist no error must be thrown.
     *
     * @param notification the notification that must be removed.
     * @throws NullPointerException if the notification is null.
     */
    void removeNotification(@NotNull2 Notification notification);

    /**
     * Add permission that can be used for generating user {@link ControlCenterPermission}s.
     *
     * @param controlCenterPermission the control center permission
     * @param classLoader             the class loader of the extension
     * @throws NullPointerException if the control center permission is null
     */
    void addPermission(@NotNull2 ControlCenterPermission controlCenterPermission, @NotNull2 final ExtensionClassLoader classLoader);

    /**
     * Get all user {@link ControlCenterPermission}s.
     *
     * @return an immutable set of all {@link ControlCenterPermission}s.
     */
    @NotNull2
    Set<ControlCenterPermission> getPermissions();

    /**
     * Returns if a user has permission to view a view.
     *
     * @param username     The username to check for.
     * @param permissionId The permissionId to check.
     * @return {@code true} if the user has the permission, {@code false} otherwise.
     * @throws NullPointerException any of the parameters is null
     */
    boolean hasPermission(@NotNull2 String username, @NotNull2 String permissionId);

    /**
     * Add authenticator that can be used to authenticate users from the control center
     *
     * @param authenticator the {@link ControlCenterAuthenticator}
     * @throws NullPointerException if the authenticator is null
     */
    void registerAuthenticator(@NotNull2 ControlCenterAuthenticator authenticator);

    /**
     * Returns the notifications of all extensions, converted to alarms for display.
     */
    @NotNull2
    List<Alarm> getNotifications();

    /**
     * In the implementation, each call for the same username counts as one more holder. The given
     * set replaces the stored permission ids rather than being merged with them.
     */
    void addUserPermissions(@NotNull2 String username, @NotNull2 Set<String> permissionIds);

    /**
     * Releases one holder added by addUserPermissions. The entry disappears only after every add
     * has been matched by a remove.
     */
    void removeUserPermissions(@NotNull2 String username);

    /**
     * Returns null when no entry exists for the username, as distinct from an empty set.
     */
    @Nullable2
    Set<String> getUserPermissions(@NotNull2 String username);

}
