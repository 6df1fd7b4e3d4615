package persistence.retained;

import annotation.Nullable;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The versions of the nodes in the cluster, as the join handshake reports them.
 */
@LazySingleton
public class ClusterService {

    private final Map<String, String> versions = new ConcurrentHashMap<>();

    /**
     * @param version null forgets the version of the node.
     */
    public void storeVersion(final String nodeId, @Nullable final String version) {
        if (version == null) {
            versions.remove(nodeId);
        } else {
            versions.put(nodeId, version);
        }
    }

    /**
     * @return the version of the node, or null if it is not known.
     */
    public ListenableFuture<String> getNodeVersion(final String nodeId) {
        return Futures.immediateFuture(versions.get(nodeId));
    }

    /**
     * Compares the numbers of two versions part by part ({@code 1.10} is newer than {@code 1.9},
     * {@code 1.2} equals {@code 1.2.0}); a part that is not a number, such as a qualifier after a
     * dash, does not count, and an unknown version is older than any other.
     *
     * @return less than 0, 0 or more than 0 as the first version is older, the same or newer.
     */
    public int compareVersions(@Nullable final String version1, @Nullable final String version2) {
        final String[] parts1 = parts(version1);
        final String[] parts2 = parts(version2);
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            final int compared = Integer.compare(number(parts1, i), number(parts2, i));
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    /**
     * @return {@link #compareVersions} of the node's version and the version.
     */
    public ListenableFuture<Integer> compareVersion(final String nodeId, final String version, final Executor executor) {
        return Futures.transform(getNodeVersion(nodeId), nodeVersion -> compareVersions(nodeVersion, version), executor);
    }

    /**
     * @return whether a node of the cluster runs a version older than the minimum.
     */
    public ListenableFuture<Boolean> checkMinimumVersion(final String minimumVersion) {
        return Futures.immediateFuture(versions.values().stream().anyMatch(version -> compareVersions(version, minimumVersion) < 0));
    }

    /**
     * @param version the version of this node.
     * @return whether a node of the cluster runs another version.
     */
    public ListenableFuture<Boolean> hasVersionMismatch(final String version) {
        return Futures.immediateFuture(versions.values().stream().anyMatch(other -> !other.equals(version)));
    }

    private static String[] parts(@Nullable final String version) {
        return version == null ? new String[0] : version.split("-")[0].split("\\.");
    }

    private static int number(final String[] parts, final int index) {
        return index < parts.length && parts[index].matches("\\d{1,9}") ? Integer.parseInt(parts[index]) : 0;
    }
}
