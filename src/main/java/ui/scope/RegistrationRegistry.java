package ui.scope;

import com.vaadin.shared.Registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import annotation.NotNull;
import annotation.Nullable;

/**
 * Stores session destroy listener registrations by session id.
 */
public class RegistrationRegistry {
    @NotNull
    private static final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    /**
     * Returns null when nothing was stored under the id.
     */
    @Nullable
    public static Registration getRegistration(@NotNull final String sessionId) {
        return registrations.get(sessionId);
    }

    /**
     * Null ids or registrations are dropped without notice; a second registration for the same id
     * replaces the first. Removing the registration also drops its entry.
     */
    public static void putRegistration(@NotNull final String sessionId, @NotNull final Registration registration) {
        if (sessionId != null && registration != null) {
            registrations.put(sessionId, () -> {
                registrations.remove(sessionId);
                registration.remove();
            });
        }
    }
}
