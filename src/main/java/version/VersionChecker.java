package version;

import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import stats.ConnectionStats;

import javax.inject.Inject;

/**
 * Whether another node can be in one cluster with this node: it must run a version with the same
 * major number as this node's.
 */
@LazySingleton
public class VersionChecker {

    /**
     * The key of a node's version in its cluster context.
     */
    public static final String VERSION = "version";

    private final ImmutableMap<String, String> context;

    @Inject
    public VersionChecker(final ConnectionStats connectionStats) {
        this.context = ImmutableMap.of(VERSION, connectionStats.getVersion());
    }

    /**
     * @return the cluster context of this node, which it sends to a node that asks for its
     * information: its version.
     */
    public ImmutableMap<String, String> getContext() {
        return context;
    }

    /**
     * @param clusterContext the cluster context of another node.
     */
    public boolean isCompatible(final ImmutableMap<String, String> clusterContext) {
        final String version = clusterContext.get(VERSION);
        return version != null && major(version).equals(major(context.get(VERSION)));
    }

    private static String major(final String version) {
        return version.split("[.-]")[0];
    }
}
