/*
 * Starts up to three cluster nodes in this JVM on free loopback ports, each reporting a chosen
 * version and running background work on a direct executor. Membership is driven by nested
 * try-with-resources blocks: a node starts only after the previous set is seen as joined, and
 * closing the innermost node makes it leave first. Each check polls a node's ClusterConfig or
 * ResponsibilityChecker until the expected state appears, then asserts on it. Key placement is
 * compared across nodes for 300 keys, requests are sent to owner, replica and third node, and
 * version-mismatch alarms are read from VersionMismatchCollector.
 */
package app.cluster.transport;

import alarm.Alarm;
import app.executor.BackgroundExecutorQualifier;
import app.request.RequestHandler;
import app.retry.ResponseAwaitingRetry;
import app.sysmessage.VersionMismatchCollector;
import client.request.ClientDetailSessionGetRequest;
import cluster.ClusterConfig;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Module;
import config.ClusterConfiguration;
import config.ConfigLoader;
import config.ConfigReader;
import core.RequestReceiverModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.slf4j.LoggerFactory;
import persistence.ResponsibilityChecker;
import persistence.retained.ClientHandle;
import persistence.retained.ClusterService;
import shutdown.ShutdownHooks;
import stats.ConnectionStats;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Nodes in this JVM join their cluster through the join handshake: in turn, unless a vote refuses
 * them or their version does not fit; keys are owned and replicated by the joined nodes alike on
 * every node, and move when a node leaves.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class NodeJoinTest {

    /**
     * Answers the id of the node that runs it: the owner of the key or a replica.
     */
    static final class OwnerHandler extends RequestHandler<ClientDetailSessionGetRequest, String> {
        /**
         * Captured once at construction, so every answer names the node that ran the request,
         * whatever the key.
         */
        private final String nodeId;

        @Inject
        OwnerHandler(final ClusterConfig clusterConfig, final ClusterConfiguration clusterConfiguration, final ConfigLoader configLoader) {
            // The replica count comes from the node's loaded configuration. The base class, not
            // buildResponse, must turn away a node that is neither owner nor replica: the first
            // test expects NOT RESPONSIBLE from the third node, although buildResponse below
            // answers without any check.
            super(clusterConfig, clusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(),
                    LoggerFactory.getLogger(OwnerHandler.class));
            this.nodeId = clusterConfiguration.getNodeId();
        }

        @Override
        public ListenableFuture<String> buildResponse(final ClientDetailSessionGetRequest request, final String senderId) {
            // Completes at once with the node id; the key in the request is not looked at.
            return Futures.immediateFuture(nodeId);
        }

        @Override
        protected Class<String> getResponseType() {
            return String.class;
        }
    }

    /**
     * The index picks this node's own bind port, while every port, including those of nodes not
     * yet started, goes into static discovery. The overridden getVersion lets a test give nodes
     * different versions.
     */
    private static TestNode start(final String id, final int[] ports, final int index, final String version) throws Exception {
        final Module node = binder -> {
            binder.bind(ConnectionStats.class).toInstance(new ConnectionStats(new ConfigReader()) {
                @Override
                public String getVersion() {
                    return version;
                }
            });
            // A direct executor runs background tasks on the calling thread, so they finish before
            // the call that submitted them returns.
            binder.bind(ListeningExecutorService.class).annotatedWith(BackgroundExecutorQualifier.class)
                    .toInstance(MoreExecutors.newDirectExecutorService());
        };
        // The empty string is the tls part of the cluster section, so the transport is plain TCP.
        return TestNode.start(id, TestNode.cluster(ports[index], "", ports), node, new RequestReceiverModule() {
            @Override
            protected void configure() {
                receivers().addBinding(ClientDetailSessionGetRequest.class).to(OwnerHandler.class);
            }
        });
    }

    /**
     * Polls every 100 ms for at most 30 seconds and never fails by itself; callers assert
     * afterwards, so a timeout shows as an assertion failure with the actual value.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /**
     * Nodes are checked one after another, each getting its own 30-second wait. Equality is exact,
     * so an extra member fails as well as a missing one, and the message names the node that
     * disagrees.
     */
    private static void awaitJoined(final Set<String> nodes, final TestNode... on) throws InterruptedException {
        for (final TestNode node : on) {
            await(() -> node.get(ClusterConfig.class).getNodeIds().equals(nodes));
            assertEquals(nodes, node.get(ClusterConfig.class).getNodeIds(), node.id);
        }
    }

    /**
     * The state is read on the given node, the one the tests treat as coordinator; NOT_JOINED
     * there means the join was refused.
     */
    private static void awaitRefused(final TestNode coordinator, final String node) throws InterruptedException {
        await(() -> coordinator.get(ResponsibilityChecker.class).getState(node) == ClientHandle.NOT_JOINED);
        assertEquals(ClientHandle.NOT_JOINED, coordinator.get(ResponsibilityChecker.class).getState(node));
    }

    /**
     * Sends to one named node and waits 10 seconds. A refusal reaches the caller as an
     * ExecutionException from get, whose cause carries the response status.
     */
    private static String ask(final TestNode from, final String key, final String node) throws Exception {
        return from.service().openQueue(new ClientDetailSessionGetRequest(key), node, String.class)
                .transform(new ResponseAwaitingRetry<>(String.class)).get(10, TimeUnit.SECONDS);
    }

    /**
     * Waiting on the collect future makes sure every alarm is in the list before it is returned.
     */
    private static List<Alarm> alarms(final TestNode node) throws Exception {
        final List<Alarm> alarms = new ArrayList<>();
        node.get(VersionMismatchCollector.class).collect(alarms).get(10, TimeUnit.SECONDS);
        return alarms;
    }

    @Test
    void nodesJoinInTurnAndKeysFollowTheJoinedNodes() throws Exception {
        final int[] ports = TestNode.freePorts(3);
        final Map<String, String> owners = new HashMap<>();
        // The nesting makes c close first, then b, then a, so the two-node checks further down run
        // after c has left.
        try (TestNode a = start("a", ports, 0, "1.0.0")) {
            awaitJoined(Set.of("a"), a);
            try (TestNode b = start("b", ports, 1, "1.0.0")) {
                awaitJoined(Set.of("a", "b"), a, b);
                try (TestNode c = start("c", ports, 2, "1.0.0")) {
                    awaitJoined(Set.of("a", "b", "c"), a, b, c);
                    // For each of 300 keys, b and c must compute the same owner and the same
                    // single replica as a.
                    for (int i = 0; i < 300; i++) {
                        final String key = "client" + i;
                        owners.put(key, a.get(ClusterConfig.class).getOwner(key));
                        for (final TestNode node : List.of(b, c)) {
                            assertEquals(owners.get(key), node.get(ClusterConfig.class).getOwner(key));
                            assertEquals(a.get(ClusterConfig.class).getReplicas(key, 1), node.get(ClusterConfig.class).getReplicas(key, 1));
                        }
                    }
                    // Each of the three nodes must own at least one of the 300 keys.
                    assertEquals(Set.of("a", "b", "c"), Set.copyOf(owners.values()));

                    // the owner and its replica run the request; the third node owns nothing of the key
                    final String owner = owners.get("client0");
                    // With a replica count of 1 the set holds one node, which iterator().next()
                    // takes.
                    final String replica = a.get(ClusterConfig.class).getReplicas("client0", 1).iterator().next();
                    // The node that is neither owner nor replica for client0; this relies on the
                    // owner not being its own replica.
                    final String other = Set.of("a", "b", "c").stream().filter(n -> !n.equals(owner) && !n.equals(replica)).findAny().get();
                    assertEquals(owner, ask(c, "client0", owner));
                    assertEquals(replica, ask(c, "client0", replica));
                    final ExecutionException refused = assertThrows(ExecutionException.class, () -> ask(c, "client0", other));
                    assertEquals("Response was 'NOT RESPONSIBLE'.", refused.getCause().getMessage());
                    // All three nodes run 1.0.0, so c reports no version alarm.
                    assertTrue(alarms(c).isEmpty());
                }
                // Once c is closed, a and b must drop it and agree on a two-node view.
                awaitJoined(Set.of("a", "b"), a, b);
                for (final Map.Entry<String, String> key : owners.entrySet()) {
                    final String now = a.get(ClusterConfig.class).getOwner(key.getKey());
                    assertEquals(now, b.get(ClusterConfig.class).getOwner(key.getKey()));
                    // Keys c owned may go to either node; every other key must keep its owner, so
                    // a leave moves only the leaving node's keys.
                    if (!key.getValue().equals("c")) {
                        assertEquals(key.getValue(), now, "only the keys of the node that left move");
                    }
                }
            }
        }
    }

    @Test
    void aNodeRefusedByAVoteDoesNotJoin() throws Exception {
        final int[] ports = TestNode.freePorts(3);
        try (TestNode a = start("a", ports, 0, "1.0.0"); TestNode b = start("b", ports, 1, "1.0.0")) {
            awaitJoined(Set.of("a", "b"), a, b);
            // a node that is stopping votes against every join
            b.get(ShutdownHooks.class).runHooks();
            try (TestNode c = start("c", ports, 2, "1.0.0")) {
                awaitRefused(a, "c");
                // The refused join leaves membership unchanged.
                awaitJoined(Set.of("a", "b"), a, b);
            }
        }
    }

    @Test
    void aNodeOfAnotherVersionShowsOrIsRefused() throws Exception {
        final int[] ports = TestNode.freePorts(3);
        try (TestNode a = start("a", ports, 0, "1.0.0")) {
            awaitJoined(Set.of("a"), a);
            assertTrue(alarms(a).isEmpty());
            try (TestNode b = start("b", ports, 1, "1.1.0")) {
                awaitJoined(Set.of("a", "b"), a, b);
                // 1.0.0 and 1.1.0 still join, and each side reports exactly one alarm.
                assertEquals(1, alarms(a).size());
                assertEquals(1, alarms(b).size());
                // Version 2.0.0 is refused instead of joining with an alarm.
                try (TestNode c = start("c", ports, 2, "2.0.0")) {
                    awaitRefused(a, "c");
                    awaitJoined(Set.of("a", "b"), a, b);
                    // A refused node leaves no recorded version on the coordinator.
                    assertNull(a.get(ClusterService.class).getNodeVersion("c").get());
                }
            }
        }
    }
}
