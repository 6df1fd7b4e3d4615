/*
 * Guice scope that keeps one object per binding key for each UI instance key, in a map of maps
 * held by a single static instance. Providers from scope() resolve the current key and call
 * getOrCreate, which opens the bucket if absent and caches what the unscoped provider yields.
 * ensureInstance opens a bucket ahead of UI construction, while removeInstance and clearAll drop
 * buckets so their objects are no longer handed out.
 */
package ui.scope;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.concurrent.ConcurrentHashMap;

import annotation.Label;
import ui.views.ControlCenterUI;

/**
 * A guice scope being keyed by an instanceKey of a UI ({@link ControlCenterUI}).
 */
@Label
public class UiScope<T> implements Scope {

    private static final UiScope instance = new UiScope();

    private final ConcurrentHashMap<Long, ConcurrentHashMap<Key<?>, T>> keyedInstances = new ConcurrentHashMap<>();

    /**
     * The check and the creation run under the scope's lock, so two threads cannot each create a
     * bucket for the same key and lose one of them.
     */
    synchronized ConcurrentHashMap<Key<?>, T> getInstances(final Long instanceKey) {
        if (keyedInstances.containsKey(instanceKey)) {
            return keyedInstances.get(instanceKey);
        }
        return createInstances(instanceKey);
    }

    private ConcurrentHashMap<Key<?>, T> createInstances(final Long instanceKey) {
        final ConcurrentHashMap<Key<?>, T> instances = new ConcurrentHashMap<>();
        keyedInstances.put(instanceKey, instances);
        return instances;
    }

    public synchronized boolean hasInstanceFor(final ControlCenterUI uiComponent) {
        return hasInstance(uiComponent.getInstanceKey());
    }

    synchronized void ensureInstance(final Long instanceKey) {
        if (!hasInstance(instanceKey)) {
            createInstances(instanceKey);
        }
    }

    private boolean hasInstance(final Long instanceKey) {
        return keyedInstances.containsKey(instanceKey);
    }

    public synchronized T getOrCreate(final Provider<T> unscoped,
                                      final Key key,
                                      final Long instanceKey) {

        final ConcurrentHashMap<Key<?>, T> instances = getInstances(instanceKey);
        T instance = instances.get(key);

        // A null from the unscoped provider is not cached, so the provider is asked again on the
        // next call.
        if (instance == null) {
            instance = unscoped.get();
            instances.put(key, instance);
        }

        return instance;
    }

    public synchronized int removeInstance(final Long instanceKey) {
        keyedInstances.remove(instanceKey);
        // The remaining count lets callers see when the last bucket is gone; removing an unknown
        // key leaves the count unchanged.
        return keyedInstances.size();
    }

    public static UiScope getInstance() {
        return instance;
    }

    public synchronized void clearAll() {
        keyedInstances.clear();
    }

    @Override
    public <U> Provider<U> scope(final Key<U> key, final Provider<U> unscoped) {
        return new ScopedProvider<>(this, key, unscoped);
    }
}
