/*
 * Immutable bus event holding a username.
 */
package app.event;

import annotation.NotNull;
import com.google.common.base.Preconditions;

public class UserName implements BusEvent {
    @NotNull private final String username;

    public UserName(@NotNull String username) {
        // Rejects null with a NullPointerException carrying this message, so the getter never
        // yields null.
        Preconditions.checkNotNull(username, "An username must never be null");
        this.username = username;
    }

    @NotNull
    public String getUsername() {
        return username;
    }
}
