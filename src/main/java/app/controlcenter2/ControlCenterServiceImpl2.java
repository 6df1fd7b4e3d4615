/*
 * Keeps, per extension, the control center views, notifications and permissions it registered,
 * plus per-user permission sessions, and feeds views into the navigation registry. View
 * registration and extension removal hold an exclusive write lock, while notifications,
 * permissions and user sessions are guarded by the object's monitor through synchronized methods.
 * Before a view is stored, its URL is checked against every URL the navigation registry already
 * holds, and any permission id it names must appear in getPermissions. The owning extension is
 * found from the class loader of the passed object's class. When the extension manager reports a
 * removal, that extension's views leave the registry and its notifications and permissions are
 * dropped.
 */
package app.controlcenter2;

import classloader.ExtensionClassLoader;
import app.controlcenter.ContentLoader;
import app.controlcenter.NavigationRegistry;
import app.event.CountingEventBus;
import app.event.SingletonEventThree;
import app.executor.BackgroundExecutor;
import extension.Extension;
import extension.ExtensionManager;
import app.navigation.ViewItem;
import alarm.Alarm;
import alarm.MessageCategory;
import alarm.NotificationLevel;
import permission.ControlCenterPermissionImpl;
import annotation.NotNull2;
import annotation.Nullable2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.Notification;
import com.hivemq.extension.sdk.api.services.exception.DoNotImplementException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
@ThreadSafe
public class ControlCenterServiceImpl2 implements ControlCenterService2 {

    private static final Logger LOGGER = LoggerFactory.getLogger(ControlCenterServiceImpl2.class);


    private final @NotNull2 NavigationRegistry viewRepository;

    private final @NotNull2 ContentLoader viewContext;

    private final @NotNull2 CountingEventBus eventPublisher;

    private final @NotNull2 ControlCenterAuthenticatorRegistry authenticatorStore;

    private final @NotNull2 ListeningExecutorService executor;

    private final @NotNull2 ExtensionManager extensionRegistry;

    /**
     * Records which wrappers each extension added so removeExtension can take them out of
     * viewRepository; each value is a mutable HashSet because addView adds to it in place.
     */
    private final @NotNull2 Map<Extension, Set<ControlCenterView>> viewsByExtension;

    /**
     * One mutable HashSet per extension, created on that extension's first addNotification.
     */
    private final @NotNull2 Map<Extension, Set<Alarm>> notificationsByExtension;

    private final @NotNull2 Map<Extension, Set<ControlCenterPermission>> permissionsByExtension;

    /**
     * Keyed by username; each session counts matching addUserPermissions and removeUserPermissions
     * calls.
     */
    private final @NotNull2 Map<String, UserSession> userSessions;

    /**
     * Only the write lock is ever taken, so it acts as a plain exclusive lock, separate from the
     * monitor used by the synchronized methods.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();



    @Inject
    public ControlCenterServiceImpl2(
            final @NotNull2 NavigationRegistry viewRepository,
            final @NotNull2 ContentLoader viewContext,
            final @NotNull2 CountingEventBus eventPublisher,
            final @NotNull2 ControlCenterAuthenticatorRegistry authenticatorStore,
            final @BackgroundExecutor @NotNull2 ListeningExecutorService executor,
            final @NotNull2 ExtensionManager extensionRegistry) {
        this.viewRepository = viewRepository;
        this.viewContext = viewContext;
        this.eventPublisher = eventPublisher;
        this.authenticatorStore = authenticatorStore;
        this.executor = executor;
        this.extensionRegistry = extensionRegistry;

        this.viewsByExtension = new ConcurrentHashMap<>();
        this.notificationsByExtension = new ConcurrentHashMap<>();
        this.permissionsByExtension = new ConcurrentHashMap<>();
        this.userSessions = new ConcurrentHashMap<>();

        // Each removal reported by the extension manager runs removeExtension, which clears that
        // extension's views, notifications and permissions.
        extensionRegistry.addExtensionRemovedListener((final Extension extension) -> removeExtension(extension));
    }

    @Override
    public void addViews(@NotNull2 final Map<ExtensionView, @NotNull2 List<ExtensionView>> views) {
        Preconditions.checkNotNull(views, "A view map must never be null");
        // An empty map is rejected here; otherwise registerViews would resolve no extension and
        // throw IllegalStateException.
        Preconditions.checkArgument(!views.isEmpty(), "A view map must never be empty");

        final var writeLock = lock.writeLock();
        writeLock.lock();

        try {
            registerViews(views);
            // Posted only when registerViews returns normally; an exception skips the event.
            eventPublisher.post(SingletonEventThree.getInstance());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * For each top-level view: wrap it, check its URL and permission, then wrap and check each sub
     * view. A sub view is nested under its parent only when both have menu entries; otherwise it
     * is registered on its own. A parent with a menu entry goes into the sub view map with its
     * list, even an empty one; a parent without one is added as a plain extension view. All
     * wrappers are then merged into viewsByExtension.
     */
    private void registerViews(@NotNull2 final Map<ExtensionView, @NotNull2 List<ExtensionView>> views) {
        final ImmutableSet.Builder<ControlCenterView> builder = new ImmutableSet.Builder<>();
        Extension extension = null;
        for (final Map.Entry<ExtensionView, List<ExtensionView>> viewEntry : views.entrySet()) {
            final ExtensionView view = viewEntry.getKey();
            Preconditions.checkNotNull(view, "A view must never be null");
            // The extension is resolved only from the first key's class loader, and every later
            // view in the map is attributed to that same extension.
            if (extension == null) {
                extension = extensionRegistry.getExtension((ExtensionClassLoader) view.getClass().getClassLoader());
            }

            final ControlCenterView controlView = new ControlCenterView(view, viewContext, executor, false, this);
            // Entries handled in earlier iterations are already in viewRepository, so a URL
            // repeated across entries of this map is also rejected.
            checkUrlUnique(controlView);

            if (controlView.getPermissionId() != null) {
                Preconditions.checkArgument(isKnownPermission(controlView.getPermissionId()), "Unknown permission id: " + controlView.getPermissionId());
            }

            builder.add(controlView);

            // Stored by reference in the sub view map, so its contents at the end of this
            // iteration are what the registry keeps.
            final List<ControlCenterView> subViews = new ArrayList<>();

            Preconditions.checkNotNull(viewEntry.getValue(), "A sub view list must never be null");

            // Throws before any sub view or this parent reaches viewRepository when the class
            // loader maps to no extension.
            if (extension == null) {
                throw new IllegalStateException("No extension found for class loader");
            }

            for (final ExtensionView extensionView : viewEntry.getValue()) {
                checkUrlUnique(extensionView);
                if (extensionView.getPermissionId() != null) {
                    Preconditions.checkArgument(isKnownPermission(extensionView.getPermissionId()), "Unknown permission id: " + extensionView.getPermissionId());
                }
                // Passing true makes a menu sub view without an icon get the caret icon instead of
                // the plug.
                final ControlCenterView view1 = new ControlCenterView(extensionView, viewContext, executor, true, this);
                builder.add(view1);
                LOGGER.trace("Control center view with url '{}' added by extension with id '{}'", view1.getUrl(), extension.getId());

                // Example: parent and sub view both with menu entries, so the sub view is nested;
                // if the sub view lacks a menu entry it is registered directly instead.
                if (extensionView.hasMenuEntry() && controlView.hasMenuEntry()) {
                    subViews.add(view1);
                } else {
                    viewRepository.addExtensionView(view1);
                }
            }

            LOGGER.trace("Control center view with url '{}' added by extension with id '{}'", controlView.getUrl(), extension.getId());

            if (controlView.hasMenuEntry()) {
                viewRepository.getExtensionSubViews().put(controlView, subViews);
            } else {
                viewRepository.addExtensionView(controlView);
            }
        }
        // Only reachable with null for an empty map, since a non-empty map already threw inside
        // the loop.
        if (extension == null) {
            throw new IllegalStateException("No extension found for class loader");
        }
        final Extension finalExtension = extension;
        // An existing set is copied into a new HashSet with the new wrappers added; either way the
        // stored set stays mutable for addView.
        viewsByExtension.compute(finalExtension, (e, views1) -> {
            if (views1 != null) {
                final HashSet<ControlCenterView> views2 = Sets.newHashSet(views1);
                views2.addAll(builder.build());
                return views2;
            }
            // mutable, as addView later adds to this set
            return Sets.newHashSet(builder.build());
        });
    }

    /**
     * Linear scan over getPermissions, which holds the built-in permissions and every extension's,
     * so a permission registered by another extension also counts as known.
     */
    private boolean isKnownPermission(final @NotNull2 String permissionId) {
        for (final ControlCenterPermission controlCenterPermission : getPermissions()) {
            if (controlCenterPermission.getId().equals(permissionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike addViews, the single view is never nested: it is added straight to the extension
     * views even if it has a menu entry.
     */
    @Override
    public void addView(@NotNull2 final ExtensionView view) {
        Preconditions.checkNotNull(view, "A view must never be null");

        final var writeLock = lock.writeLock();
        writeLock.lock();

        try {
            checkUrlUnique(view);

            final ControlCenterView controlView = new ControlCenterView(view, viewContext, executor, false, this);

            // Throws ClassCastException if the view's class was not loaded by an
            // ExtensionClassLoader.
            final ExtensionClassLoader classLoader = (ExtensionClassLoader) view.getClass().getClassLoader();

            final Extension extension = extensionRegistry.getExtension(classLoader);
            if (extension == null) {
                throw new IllegalStateException("No extension found for class loader");
            }

            if (controlView.getPermissionId() != null) {
                Preconditions.checkArgument(isKnownPermission(controlView.getPermissionId()), "Unknown permission id: " + controlView.getPermissionId());
            }

            // Adds to the mutable set left by registerViews or a previous addView, or starts a new
            // one.
            viewsByExtension.compute(extension, (p, o) -> {
                if (o != null) {
                    o.add(controlView);
                    return o;
                }
                return Sets.newHashSet(controlView);
            });

            viewRepository.addExtensionView(controlView);
            LOGGER.trace("Control center view with url '{}' added by extension with id '{}'", controlView.getUrl(), extension.getId());
            eventPublisher.post(SingletonEventThree.getInstance());
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public synchronized void addNotification(@NotNull2 final Notification notification) {

        // A null notification fails here with NullPointerException from getClass, before
        // createNotificationEntry validates it.
        final Extension extension = extensionRegistry.getExtension((ExtensionClassLoader) notification.getClass().getClassLoader());

        if(extension == null)
        {
            // A notification whose class loader maps to no extension is silently ignored.
            return;
        }

        final Alarm alarm = createNotificationEntry(notification);

        final Set<Alarm> notificationSet = notificationsByExtension.get(extension);

        if (notificationSet == null) {
            notificationsByExtension.put(extension, Sets.newHashSet(alarm));
        } else {
            // HashSet.add keeps an existing equal element, so removing first makes the new
            // instance, with its newer timestamp, the one stored.
            notificationSet.remove(alarm);
            notificationSet.add(alarm);
        }
    }

    @Override
    public synchronized void removeNotification(@NotNull2 final Notification notification) {

        final Extension extension = extensionRegistry.getExtension((ExtensionClassLoader) notification.getClass().getClassLoader());

        if(extension == null)
        {
            return;
        }

        // The freshly built entry finds the stored one only through Alarm's equality.
        final Alarm alarm = createNotificationEntry(notification);

        final Set<Alarm> notificationMessages = notificationsByExtension.get(extension);

        if (notificationMessages != null) {
            notificationMessages.remove(alarm);
        }
    }

    @Override
    public synchronized void addPermission(@NotNull2 final ControlCenterPermission controlCenterPermission, @NotNull2 final ExtensionClassLoader classLoader) {
        Preconditions.checkNotNull(controlCenterPermission, "Control center permission must never be null");
        // Only the SDK's own implementation class is accepted; any other implementation raises
        // DoNotImplementException.
        if (!(controlCenterPermission instanceof ControlCenterPermissionImpl)) {
            throw new DoNotImplementException(ControlCenterPermission.class.getSimpleName());
        }
        final Extension extension = extensionRegistry.getExtension(classLoader);

        if(extension == null)
        {
            // An unknown class loader drops the permission silently instead of throwing.
            return;
        }

        final Set<ControlCenterPermission> permissionSet = permissionsByExtension.get(extension);

        if (permissionSet == null) {
            permissionsByExtension.put(extension, Sets.newHashSet(controlCenterPermission));
        } else {
            // Removing first makes the newly passed instance replace an equal stored one.
            permissionSet.remove(controlCenterPermission);
            permissionSet.add(controlCenterPermission);
        }

    }

    /**
     * Builds a new immutable set on each call: every extension's permissions followed by the
     * built-in ones, with duplicates collapsed by the set builder.
     */
    @Override
    public synchronized @NotNull2 Set<ControlCenterPermission> getPermissions() {
        final ImmutableSet.Builder<ControlCenterPermission> builder = new ImmutableSet.Builder<>();
        for (final Set<ControlCenterPermission> extensionPermission : permissionsByExtension.values()) {
            builder.addAll(extensionPermission);
        }
        builder.addAll(ControlCenterPermissions.ALL_PERMISSIONS);
        return builder.build();
    }

    /**
     * A user with no session gets false. A session containing the super admin id passes any check,
     * even for an id never registered; otherwise the id must be in the session's own set.
     */
    @Override
    public synchronized boolean hasPermission(final @NotNull2 String username, final @NotNull2 String permissionId) {
        Preconditions.checkNotNull(username, "username must never be null");
        Preconditions.checkNotNull(permissionId, "permissionId must never be null");
        final UserSession userSession = userSessions.get(username);
        if (userSession == null) {
            return false;
        }

        if (userSession.getPermissionIds().contains(ControlCenterPermissions.SUPER_ADMIN.getId())) {
            return true;
        } else {
            return userSession.getPermissionIds().contains(permissionId);
        }
    }

    /**
     * Not synchronized and takes no lock; the authenticator is handed straight to the registry.
     */
    @Override
    public void registerAuthenticator(final @NotNull2 ControlCenterAuthenticator authenticator) {
        Preconditions.checkNotNull(authenticator, "Control center authenticator must never be null");
        authenticatorStore.addAuthenticator(authenticator);
    }

    /**
     * Validates the message and converts it to an Alarm stamped with the current time. The length
     * check accepts 1 to 100 characters: 100 passes, 101 fails at the first check, 0 fails at the
     * second. The level is mapped by its number and the category is always CONNECTION_LIMIT.
     */
    private @NotNull2 Alarm createNotificationEntry(@NotNull2 final Notification notification) {
        Preconditions.checkNotNull(notification, "Notification must never be null");
        Preconditions.checkNotNull(notification.getMessage(), "Message must never be null");
        Preconditions.checkArgument(notification.getMessage().length() < 101,
                "A message must never be longer than '100' characters");
        Preconditions.checkArgument(!notification.getMessage().isEmpty(), "A message must not be empty");

        return new Alarm(System.currentTimeMillis(),
                notification.getMessage(),
                NotificationLevel.fromNumber(notification.getLevel().getNumber()),
                MessageCategory.CONNECTION_LIMIT);
    }

    /**
     * Returns a new immutable list flattening every extension's set; order follows map and set
     * iteration, not insertion time.
     */
    @Override
    public synchronized @NotNull2 List<Alarm> getNotifications() {
        final ImmutableList.Builder<Alarm> builder = new ImmutableList.Builder<>();
        for (final Set<Alarm> extensionNotifications : notificationsByExtension.values()) {
            builder.addAll(extensionNotifications);
        }
        return builder.build();
    }

    /**
     * Rejects a URL equal, by exact case-sensitive string comparison, to any URL already known:
     * keys and values of the extension sub view map, plain extension views, menu views, hidden
     * views, and keys and values of the sub menus. The first match throws
     * IllegalArgumentException.
     */
    private void checkUrlUnique(final @NotNull2 ExtensionView view) {
        Preconditions.checkNotNull(view, "A view must never be null");
        for (final Map.Entry<ControlCenterView, List<ControlCenterView>> entry : viewRepository.getExtensionSubViews().entrySet()) {
            if (entry.getKey().getUrl().equals(view.getUrl())) {
                throw new IllegalArgumentException("View with url '" + view.getUrl() + "' already exists");
            }
            for (final ControlCenterView centerView : entry.getValue()) {
                if (centerView.getUrl().equals(view.getUrl())) {
                    throw new IllegalArgumentException("View with url '" + view.getUrl() + "' already exists");
                }
            }
        }
        for (final ControlCenterView centerView : viewRepository.getExtensionViews()) {
            if (centerView.getUrl().equals(view.getUrl())) {
                throw new IllegalArgumentException("View with url '" + view.getUrl() + "' already exists");
            }
        }
        for (final ViewItem viewItem : viewRepository.getMenuViews()) {
            if (viewItem.getUrlParameter().equals(view.getUrl())) {
                throw new IllegalArgumentException("View with url '" + view.getUrl() + "' already exists");
            }
        }
        for (final ViewItem viewItem : viewRepository.getHiddenViews()) {
            if (viewItem.getUrlParameter().equals(view.getUrl())) {
                throw new IllegalArgumentException("View with url '" + view.getUrl() + "' already exists");
            }
        }
        for (final Map.Entry<ViewItem, List<ViewItem>> entry : viewRepository.getSubMenus().entrySet()) {
            if (entry.getKey().getUrlParameter().equals(view.getUrl())) {
                throw new IllegalArgumentException("View with url '" + view.getUrl() + "' already exists");
            }
            for (final ViewItem viewItem : entry.getValue()) {
                if (viewItem.getUrlParameter().equals(view.getUrl())) {
                    throw new IllegalArgumentException("View with url '" + view.getUrl() + "' already exists");
                }
            }
        }
    }

    /**
     * Takes the write lock so no view registration runs while the extension's views are removed
     * one by one; the event is posted only if the extension had views.
     */
    @VisibleForTesting
    void removeExtension(@NotNull2 final Extension extension) {
        Preconditions.checkNotNull(extension, "An extension must never be null");

        final var writeLock = lock.writeLock();
        writeLock.lock();

        try {
            final Set<ControlCenterView> views = viewsByExtension.remove(extension);
            if (views != null) {
                views.forEach(v -> viewRepository.removeExtensionView(v));
                eventPublisher.post(SingletonEventThree.getInstance());
            }
            notificationsByExtension.remove(extension);
            permissionsByExtension.remove(extension);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The first call for a username creates a session with count 1. Each later call replaces the
     * whole permission set, without merging, and increments the count. Example: two logins leave
     * count 2 and the second login's set.
     */
    @Override
    public synchronized void addUserPermissions(final @NotNull2 String username, final @NotNull2 Set<String> permissionIds) {
        userSessions.compute(username, (key, value) -> {
            if (value == null) {
                return new UserSession(permissionIds);
            } else {
                value.setPermissionIds(permissionIds);
                value.getReferenceCount().incrementAndGet();
                return value;
            }
        });
    }

    /**
     * Decrements the count and drops the session at zero; example: after two adds, one remove
     * leaves count 1. A username with no session throws NullPointerException from the get.
     */
    @Override
    public synchronized void removeUserPermissions(final @NotNull2 String username) {
        if (userSessions.get(username).getReferenceCount().decrementAndGet() == 0) {
            userSessions.remove(username);
        }
    }

    /**
     * Returns the set last passed to addUserPermissions for this user, or null when no session
     * exists.
     */
    @Override
    public synchronized @Nullable2 Set<String> getUserPermissions(final @NotNull2 String username) {
        final UserSession userSession = userSessions.get(username);
        if (userSession == null) {
            return null;
        } else {
            return userSession.getPermissionIds();
        }
    }

    /**
     * Pairs a user's latest permission set with the number of addUserPermissions calls not yet
     * matched by removeUserPermissions.
     */
    private class UserSession {

        private final @NotNull2 AtomicInteger referenceCount;
        private @NotNull2 Set<String> permissionIds;

        private UserSession(final @NotNull2 Set<String> permissionIds) {
            this.permissionIds = permissionIds;
            this.referenceCount = new AtomicInteger(1);
        }

        public @NotNull2 Set<String> getPermissionIds() {
            return permissionIds;
        }

        public void setPermissionIds(final @NotNull2 Set<String> permissionIds) {
            this.permissionIds = permissionIds;
        }

        public @NotNull2 AtomicInteger getReferenceCount() {
            return referenceCount;
        }
    }
}
