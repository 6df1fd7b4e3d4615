package registry;

import com.google.common.collect.ImmutableSet;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The names of the trace recordings that this node knows, which it sends to the other nodes.
 */
@LazySingleton
public class NodeRegistry {

    private final Set<String> names = ConcurrentHashMap.newKeySet();

    public Collection<String> getNames() {
        return ImmutableSet.copyOf(names);
    }

    /**
     * Records the names that another node relayed.
     */
    public void addNames(final Collection<String> relayed) {
        names.addAll(relayed);
    }

    public void removeName(final String name) {
        names.remove(name);
    }
}
