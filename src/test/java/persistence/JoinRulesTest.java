/*
 * Checks three pieces the cluster join relies on, built directly without starting a node.
 * ClusterConfig must map keys to owners and replicas the same way whatever its own id or the order
 * of the node list. ClusterService and VersionChecker must compare dotted versions by number.
 * ShutdownHooks must run registered hooks once, in registration order. Each object gets its node
 * id or local version from a subclass that overrides one accessor.
 */
package persistence;

import cluster.ClusterConfig;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.MoreExecutors;
import config.ClusterConfiguration;
import config.ConfigReader;
import org.junit.jupiter.api.Test;
import persistence.retained.ClusterService;
import shutdown.ShutdownHook;
import shutdown.ShutdownHooks;
import stats.ConnectionStats;
import version.VersionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the join rests on: the ring of the joined nodes, the comparison of versions, and the
 * shutdown hooks.
 */
class JoinRulesTest {

    /**
     * Builds a ring that sees itself as self by overriding getNodeId, then sets the member list;
     * callers pass the same members in different orders so that order independence gets tested.
     */
    private static ClusterConfig ring(final String self, final String... nodes) {
        final ClusterConfig ring = new ClusterConfig(new ClusterConfiguration(new ConfigReader()) {
            @Override
            public String getNodeId() {
                return self;
            }
        });
        ring.setNodeIds(List.of(nodes));
        return ring;
    }

    @Test
    void theRingIsTheSameOnEveryNodeAndMovesOnlyTheKeysOfANodeThatLeaves() {
        final ClusterConfig onA = ring("a", "a", "b", "c");
        final ClusterConfig onC = ring("c", "c", "b", "a");
        final ClusterConfig withoutC = ring("a", "a", "b");
        final List<String> owners = new ArrayList<>();
        // A fair split of 900 keys over three nodes is 300 each, so the bounds checked below allow
        // a spread of about 100 either way.
        for (int i = 0; i < 900; i++) {
            final String key = "key" + i;
            final String owner = onA.getOwner(key);
            owners.add(owner);
            assertEquals(owner, onC.getOwner(key));
            assertEquals(onA.getReplicas(key, 1), onC.getReplicas(key, 1));
            assertEquals(1, onA.getReplicas(key, 1).size());
            // Asking for 5 replicas on a 3-node ring yields 2, so the count is capped by the other
            // nodes and never includes the owner.
            assertFalse(onA.getReplicas(key, 5).contains(owner));
            assertEquals(2, onA.getReplicas(key, 5).size());
            // Only keys that c owned may change owner when c leaves; every other key must keep its
            // owner.
            if (!owner.equals("c")) {
                assertEquals(owner, withoutC.getOwner(key));
            }
            // Seen from a on the a-b ring, the test expects true to give b for every key, whoever
            // owns it, and false to give the owner.
            assertEquals("b", withoutC.getNodeFor(key, true));
            assertEquals(withoutC.getOwner(key), withoutC.getNodeFor(key, false));
        }
        for (final String node : Set.of("a", "b", "c")) {
            final long owned = owners.stream().filter(node::equals).count();
            assertTrue(owned > 200 && owned < 400, node + " owns " + owned);
        }
        // A single-node ring owns every key itself, has no replicas, and returns null for
        // getNodeFor with true.
        final ClusterConfig alone = ring("a");
        assertEquals(Set.of("a"), alone.getNodeIds());
        assertEquals("a", alone.getOwner("key"));
        assertTrue(alone.getReplicas("key", 1).isEmpty());
        assertNull(alone.getNodeFor("key", true));
    }

    @Test
    void versionsCompareByTheirNumbers() throws Exception {
        // Expected rules: segments compare as numbers (9 < 10), missing segments count as zero, a
        // -SNAPSHOT suffix is ignored, and null sorts below any version.
        final ClusterService versions = new ClusterService();
        assertTrue(versions.compareVersions("1.9.0", "1.10.0") < 0);
        assertTrue(versions.compareVersions("2.0", "1.10.3") > 0);
        assertEquals(0, versions.compareVersions("1.2", "1.2.0"));
        assertEquals(0, versions.compareVersions("1.0.0-SNAPSHOT", "1.0.0"));
        assertTrue(versions.compareVersions(null, "0.0.1") < 0);

        versions.storeVersion("a", "1.2.0");
        versions.storeVersion("b", "1.1.0");
        assertTrue(versions.hasVersionMismatch("1.2.0").get());
        // With a at 1.2.0 and b at 1.1.0, the test expects true for the minimum 1.2.0, which b
        // does not reach, and false for 1.1.0, which both meet.
        assertTrue(versions.checkMinimumVersion("1.2.0").get());
        assertFalse(versions.checkMinimumVersion("1.1.0").get());
        // The direct executor runs the comparison on this thread, so get returns without waiting.
        assertTrue(versions.compareVersion("b", "1.2.0", MoreExecutors.directExecutor()).get() < 0);
        // Storing null clears b's version, so b no longer counts toward a mismatch.
        versions.storeVersion("b", null);
        assertNull(versions.getNodeVersion("b").get());
        assertFalse(versions.hasVersionMismatch("1.2.0").get());

        final VersionChecker checker = new VersionChecker(new ConnectionStats(new ConfigReader()) {
            @Override
            public String getVersion() {
                return "1.2.0";
            }
        });
        // With the local version at 1.2.0, a peer at 1.9.3 passes, while 2.2.0 and a map without
        // the VERSION entry are refused.
        assertTrue(checker.isCompatible(ImmutableMap.of(VersionChecker.VERSION, "1.9.3")));
        assertFalse(checker.isCompatible(ImmutableMap.of(VersionChecker.VERSION, "2.2.0")));
        assertFalse(checker.isCompatible(ImmutableMap.of()));
    }

    @Test
    void shutdownHooksRunOnceInTheirOrder() {
        final ShutdownHooks hooks = new ShutdownHooks();
        final List<String> ran = new ArrayList<>();
        for (final String name : List.of("first", "second")) {
            hooks.register(new ShutdownHook() {
                @Override
                public void run() {
                    ran.add(name);
                }

                @Override
                public String name() {
                    return name;
                }
            });
        }
        hooks.runHooks();
        // The second call must run nothing, so the list below holds each name exactly once.
        hooks.runHooks();
        assertEquals(List.of("first", "second"), ran);
    }
}
