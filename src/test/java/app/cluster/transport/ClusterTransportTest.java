/*
 * Starts three nodes in this JVM once for the class and runs the tests in their Order numbers,
 * because they share those nodes and the last test closes node3. Tests cover member names and
 * lookups, single requests to another node and to the sender itself, and requests to all nodes
 * with collected answers or a per-node callback. They also check request counts reaching a
 * recorder, a gauge for each protocol, and the cluster going on after a member leaves.
 */
package app.cluster.transport;

import app.recorder.RequestRecorder;
import app.retry.ResponseAwaitingRetry;
import app.retry.RetryRequestFactory;
import client.model.ClientSession;
import client.request.ClientDataRequest;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.MoreExecutors;
import counts.Count;
import exceptions.RequestFailedException;
import labels.LabelKind;
import message.LabeledText;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Three nodes in this JVM, on 127.0.0.1 ports with static discovery, find each other, answer each
 * other's requests (and their own), and go on when one of them leaves.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterTransportTest {

    /**
     * Shared by the ordered tests; node3 is closed by the last one.
     */
    private static TestNode node1;
    private static TestNode node2;
    private static TestNode node3;

    @BeforeAll
    static void startThreeNodes() throws Exception {
        // Every node gets all three ports, so static discovery can reach each peer.
        final int[] ports = TestNode.freePorts(3);
        node1 = TestNode.start("node1", TestNode.cluster(ports[0], "", ports), new TestReceivers());
        node2 = TestNode.start("node2", TestNode.cluster(ports[1], "", ports), new TestReceivers());
        node3 = TestNode.start("node3", TestNode.cluster(ports[2], "", ports), new TestReceivers());
        // No test runs until each node's view holds all three members.
        for (final TestNode node : List.of(node1, node2, node3)) {
            node.awaitMembers(3);
        }
    }

    @AfterAll
    static void stop() {
        // The null checks cover a startThreeNodes that failed part way, before every field was
        // set.
        for (final TestNode node : new TestNode[]{node1, node2, node3}) {
            if (node != null) {
                node.close();
            }
        }
    }

    @Test
    @Order(1)
    void eachNodeSeesTheOthersByTheirIds() {
        for (final TestNode node : List.of(node1, node2, node3)) {
            // Member names are the ids given at start.
            assertEquals(Set.of("node1", "node2", "node3"), node.service().getMemberNames());
            assertEquals(node.id, node.service().getLocalName());
            assertTrue(node.service().isConnected());
            assertTrue(node.service().isRunning());
        }
        // Looking up an address by name and turning it back into a name must give the same id.
        assertEquals("node2", node1.service().addressToName(node1.service().getAddressOf("node2")));
        // With three members, findNodes for node2 with count 2 is expected to yield exactly node1
        // and node3.
        assertEquals(Set.of("node3", "node1"), node1.service().findNodes("node2", 2));
    }

    @Test
    @Order(2)
    void anotherNodeAndThisNodeAnswer() throws Exception {
        final ClientSession remote = node1.service().openQueue(new ClientDataRequest("c"), "node2", ClientSession.class)
                .transform(new ResponseAwaitingRetry<>(ClientSession.class)).get(10, TimeUnit.SECONDS);
        // The client id reads answering node, request key, then sender: node2 answered c for
        // node1.
        assertEquals("node2/c/node1", remote.getClientId());

        // Same request type sent to the node's own id, completed on a direct executor; node1 is
        // both the answerer and the sender.
        final ClientSession self = node1.service().sendForResponse(new ClientDataRequest("d"), "node1", ClientSession.class,
                new ResponseAwaitingRetry<>(ClientSession.class), MoreExecutors.directExecutor()).get(10, TimeUnit.SECONDS);
        assertEquals("node1/d/node1", self.getClientId());
    }

    @Test
    @Order(3)
    void requestToAllIsAnsweredByEachNode() throws Exception {
        // The collected list must hold one answer from each of the three nodes, including node1's
        // own.
        final List<ClientSession> all = node1.service().sendAndCollect(new ClientDataRequest("e"), ClientSession.class,
                new RetryRequestFactory<>(ClientSession.class), true).get(10, TimeUnit.SECONDS);
        assertEquals(Set.of("node1/e/node1", "node2/e/node1", "node3/e/node1"),
                all.stream().map(ClientSession::getClientId).collect(Collectors.toSet()));

        final Map<String, String> others = new ConcurrentHashMap<>();
        node2.service().sendToAllWithCallback(new ClientDataRequest("f"), ClientSession.class,
                new RetryRequestFactory<>(ClientSession.class), true, (node, session) -> others.put(node, session.getClientId()),
                Executors.newSingleThreadExecutor()).get(10, TimeUnit.SECONDS);
        // Callbacks run on a separate executor, so the map is read only after a short pause.
        Thread.sleep(200);
        // The map holds node1 and node3, each answering f for node2, and no entry for node2
        // itself.
        assertEquals(Map.of("node1", "node1/f/node2", "node3", "node3/f/node2"), others);
    }

    @Test
    @Order(4)
    void logLinesAndRequestCountsOfOtherNodesArrive() throws Exception {
        // Count(5) sent to node2 completes with null; node2's recorder then holds 5 under the
        // sender, node1.
        assertNull(node1.service().openQueue(new Count(5), "node2", Void.class)
                .transform(new ResponseAwaitingRetry<>(Void.class)).get(10, TimeUnit.SECONDS));
        assertEquals(ImmutableMap.of("node1", 5), node2.get(RequestRecorder.class).getCounts());

        // A LabeledText from node3 to node1 must also complete with null.
        assertNull(node3.service().openQueue(new LabeledText("a line from node3", LabelKind.INFO), "node1", Void.class)
                .transform(new ResponseAwaitingRetry<>(Void.class)).get(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(5)
    void gaugesOfEveryProtocolAreRegistered() {
        // Gauge names are matched by the substring .cluster.internal.<protocol>., so any prefix is
        // allowed.
        final Map<String, Gauge> gauges = node1.get(MetricRegistry.class).getGauges();
        for (final String protocol : List.of("tcp", "transport", "discovery", "merge3", "fd_sock", "fd_all", "barrier", "nakack2",
                "unicast3", "stable", "gms", "ufc", "mfc", "frag2", "stateTransfer")) {
            assertTrue(gauges.keySet().stream().anyMatch(name -> name.contains(".cluster.internal." + protocol + ".")),
                    protocol + " in " + gauges.keySet());
        }
        // Every registered gauge must return a non-null value from the running stack.
        for (final Map.Entry<String, Gauge> gauge : gauges.entrySet()) {
            assertNotNull(gauge.getValue().getValue(), gauge.getKey());
        }
    }

    @Test
    @Order(6)
    void whenOneNodeLeavesTheOthersGoOn() throws Exception {
        // After node3 closes, both remaining nodes must drop to a view of two.
        node3.close();
        node1.awaitMembers(2);
        node2.awaitMembers(2);
        assertFalse(node1.service().containsNode("node3"));
        assertEquals("node2/g/node1", node1.service().openQueue(new ClientDataRequest("g"), "node2", ClientSession.class)
                .transform(new ResponseAwaitingRetry<>(ClientSession.class)).get(10, TimeUnit.SECONDS).getClientId());
        // A request to the departed id must fail with RequestFailedException within 10 seconds.
        final ExecutionException gone = assertThrows(ExecutionException.class, () -> node1.service()
                .openQueue(new ClientDataRequest("h"), "node3", ClientSession.class)
                .transform(new ResponseAwaitingRetry<>(ClientSession.class)).get(10, TimeUnit.SECONDS));
        assertInstanceOf(RequestFailedException.class, gone.getCause());
    }
}
