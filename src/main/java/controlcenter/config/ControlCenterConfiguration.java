/*
 * Declares the control center's runtime settings: an enabled flag, a session idle timeout in
 * seconds, a username-to-password map, and separate HTTP and HTTPS listener lists, read back as
 * immutable collections.
 */
package controlcenter.config;

import annotation.NotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public interface ControlCenterConfiguration {
    int getSessionIdleTimeout();

    void setSessionIdleTimeout(int seconds);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void clearUsers();

    ImmutableMap<String, String> getUsers();

    void addUser(@NotNull User user);

    ImmutableList<HttpListener> getHttpListeners();

    ImmutableList<HttpsListener> getHttpsListeners();

    void addHttpListener(@NotNull HttpListener listener);

    void addHttpsListener(@NotNull HttpsListener listener);
}
