/*
 * Keeps the listeners of each state and, when a node reaches that state, calls each of them with
 * the node id; listeners can be added from any thread.
 */
package persistence.retained;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

/**
 * Tells the listeners of each state when a node of the cluster reaches it.
 */
@LazySingleton
public class LifecycleManager {

    /**
     * A set per state: adding the same listener twice for a state keeps one copy, so it is called
     * once.
     */
    private final SetMultimap<LifecycleState, StateListener> listeners = Multimaps.synchronizedSetMultimap(HashMultimap.create());

    public void addListener(final LifecycleState state, final StateListener listener) {
        listeners.put(state, listener);
    }

    /**
     * The node reached the state.
     */
    public void stateReached(final LifecycleState state, final String nodeId) {
        final ImmutableSet<StateListener> told;
        // The copy is taken under the multimap's own lock, so a concurrent addListener cannot
        // change the set while it is read; the listeners then run outside the lock.
        synchronized (listeners) {
            told = ImmutableSet.copyOf(listeners.get(state));
        }
        for (final StateListener listener : told) {
            listener.callback(state, nodeId);
        }
    }
}
