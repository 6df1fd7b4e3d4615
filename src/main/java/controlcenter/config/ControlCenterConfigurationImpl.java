/*
 * Holds the control center configuration in thread-safe containers, so settings can be read and
 * changed from several threads without locks. The user and listener getters return immutable
 * copies taken at call time. Callers therefore never see later additions and cannot modify the
 * stored data.
 */
package controlcenter.config;

import annotation.Label;
import annotation.NotNull;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound as a singleton, so every injection point shares the same users, listeners and flags.
 */
@Singleton
@Label
public class ControlCenterConfigurationImpl implements ControlCenterConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger(ControlCenterConfigurationImpl.class);

    private final AtomicBoolean enabled;
    private final AtomicInteger sessionIdleTime;
    private final List<HttpListener> httpListeners;
    private final List<HttpsListener> httpsListeners;
    private final ConcurrentHashMap<String, String> users;

    public ControlCenterConfigurationImpl() {
        enabled = new AtomicBoolean(true);
        // The idle timeout starts at 0 seconds until setSessionIdleTimeout is called, and the
        // control center starts enabled.
        sessionIdleTime = new AtomicInteger(0);
        httpListeners = new CopyOnWriteArrayList<>();
        httpsListeners = new CopyOnWriteArrayList<>();
        users = new ConcurrentHashMap<>();
    }

    @Override
    public int getSessionIdleTimeout() {
        return sessionIdleTime.get();
    }

    @Override
    public void setSessionIdleTimeout(final int seconds) {
        LOG.debug("Setting HiveMQ Control Center session idle time to {} seconds", seconds);
        sessionIdleTime.set(seconds);
    }

    @Override
    public boolean isEnabled() {
        return enabled.get();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        LOG.debug("Setting HiveMQ Control Center enabled to {} ", enabled);
        this.enabled.set(enabled);
    }

    @Override
    public void clearUsers() {
        users.clear();
    }

    @Override
    public ImmutableMap<String, String> getUsers() {
        // A returned map does not reflect later addUser or clearUsers calls. Because
        // ConcurrentHashMap holds no null keys or values, the copy cannot fail on nulls.
        return ImmutableMap.copyOf(users);
    }

    @Override
    public void addUser(final @NotNull User user) {
        Preconditions.checkNotNull(user, "User must not be null");
        final String username = user.getUsername();
        final String password = user.getPassword();
        // add user entry if it does not exist before
        if (users.putIfAbsent(username, password) == null) {
            LOG.trace("Adding user with username ('{}') to HiveMQ Control Center config", username);
        } else {
            LOG.warn(
                    "Username ('{}') is declared more than once. Please check your configuration! All Users with the same name will be overwritten",
                    username);
        }
    }

    @Override
    public ImmutableList<HttpListener> getHttpListeners() {
        // The copy-on-write list makes this copy a consistent snapshot even while listeners are
        // being added.
        return ImmutableList.copyOf(httpListeners);
    }

    @Override
    public ImmutableList<HttpsListener> getHttpsListeners() {
        return ImmutableList.copyOf(httpsListeners);
    }

    @Override
    public void addHttpListener(final @NotNull HttpListener listener) {
        Preconditions.checkNotNull(listener, "Listener must not be null");
        LOG.debug("Adding Http-Listener to HiveMQ Control Center Config");
        httpListeners.add(listener);
    }

    @Override
    public void addHttpsListener(final @NotNull HttpsListener listener) {
        Preconditions.checkNotNull(listener, "Listener must not be null");
        LOG.debug("Adding Https-Listener to HiveMQ Control Center Config");
        httpsListeners.add(listener);
    }
}
