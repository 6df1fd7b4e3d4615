package authentication;

import annotation.NotNull;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The permission ids extension authenticators grant to a user at login.
 */
public class UserPermissions {

    private final @NotNull Set<String> permissionIds = ConcurrentHashMap.newKeySet();

    public void add(@NotNull final String permissionId) {
        permissionIds.add(permissionId);
    }

    public @NotNull Set<String> asSet() {
        return ImmutableSet.copyOf(permissionIds);
    }
}
