package controlcenter.config;

import annotation.NotNull;
import com.google.common.base.Preconditions;

/**
 * A user of the Control Center; the password is stored as {@link app.controlcenter.PasswordHasher}
 * hashes it, with the user name as salt.
 */
public class User {

    private final String username;
    private final String password;

    public User(final @NotNull String username, final @NotNull String password) {
        Preconditions.checkNotNull(username, "Username must not be null");
        Preconditions.checkNotNull(password, "Password must not be null");
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
