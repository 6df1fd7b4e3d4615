/*
 * Starts two real nodes in a temporary folder and fills node n1 with retained messages, client
 * attributes and persistent MQTT sessions with subscriptions. It then starts n2 and waits for the
 * two nodes to join. For each kind of data, the test asks n2's ring which indices n2 now owns and
 * polls n2's stores until each of those items is readable there. Nodes are collected as they start
 * and stopped in reverse order after the test.
 */
package persistence.retained;

import app.providers.RetainedMessageStore;
import bootstrap.Main;
import bootstrap.TestNodes;
import clientdata.ClientDataStore;
import cluster.ClusterConfig;
import key.AttributeName;
import key.CompoundKey;
import mqtt.message.Qos;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import retained.RetainedMessage;
import session.ClientSessions;
import store.ClientService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static bootstrap.TestNodes.await;
import static bootstrap.TestNodes.get;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * One node holds retained messages, persistent sessions with their subscriptions and attributes; a
 * second node joins, and the data whose keys it now owns is handed over to it. Without replicas, only
 * the handover can bring it there.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class HandoverTest {

    /**
     * Items per kind; awaitMoved needs at least one of them to map to n2, so lowering this can
     * leave no key to check.
     */
    private static final int COUNT = 12;

    private final List<Main> nodes = new ArrayList<>();

    @AfterEach
    void stop() {
        // Stops in reverse start order, so n2 goes down before n1.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            nodes.get(i).stop();
        }
    }

    @Test
    void a_joining_node_is_handed_the_data_whose_keys_it_now_owns(@TempDir final Path folder) throws Exception {
        // Both ports are handed to each node's folder, so each node's configuration names the
        // other.
        final int[] ports = TestNodes.freePorts(2);
        final Main node1 = start(folder, "n1", ports[0], ports);
        // Waits until n1 lists itself in its own ring before writing any data.
        await(() -> get(node1, ClusterConfig.class).getNodeIds().contains("n1"));

        final RetainedMessageStore retained1 = get(node1, RetainedMessageStore.class);
        for (int i = 0; i < COUNT; i++) {
            // Each write is awaited for up to 10 seconds, so all data sits on n1 before n2 starts.
            retained1.putRetained("r" + i + "/t", System.currentTimeMillis(),
                    new RetainedMessage(("m" + i).getBytes(StandardCharsets.UTF_8), Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
            get(node1, ClientDataStore.class).store(attribute(i), new byte[]{(byte) i}).get(10, TimeUnit.SECONDS);
            // The port is read from n1's Netty lifecycle; a session that is not clean keeps the
            // client's session and subscription after it disconnects.
            final MqttClient client = new MqttClient("tcp://127.0.0.1:" + node1.getNetwork().getInstance(netty.NettyLifecycle.class).getPort(),
                    "c" + i, new MemoryPersistence());
            final MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(false);
            client.connect(options);
            client.subscribe("s" + i + "/#", 1);
            client.disconnect();
            client.close();
        }

        final Main node2 = start(folder, "n2", ports[1], ports);
        TestNodes.awaitJoined(node1, node2);

        final ClusterConfig ring = get(node2, ClusterConfig.class);
        final RetainedMessageStore retained2 = get(node2, RetainedMessageStore.class);
        // Retained messages and subscriptions are placed by the ownerKey of their topic or filter,
        // sessions and client subscriptions by client id, and attributes by the attribute name
        // a<i>.
        awaitMoved(i -> ring.getOwner(retained2.ownerKey("r" + i + "/t")),
                i -> !retained2.getAllRetained("r" + i + "/t").isEmpty());
        awaitMoved(i -> ring.getOwner(retained2.ownerKey("s" + i + "/#")),
                i -> !retained2.getSubscribers("s" + i + "/#", null).isEmpty());
        awaitMoved(i -> ring.getOwner("c" + i), i -> get(node2, ClientSessions.class).get("c" + i) != null);
        awaitMoved(i -> ring.getOwner("c" + i),
                i -> !get(node2, ClientService.class).getClientSubscriptions("c" + i).getSubscriptions().isEmpty());
        awaitMoved(i -> ring.getOwner("a" + i), i -> get(node2, ClientDataStore.class).get(attribute(i)) != null);
    }

    private static CompoundKey attribute(final int i) {
        return new CompoundKey(new AttributeName("a" + i), "k");
    }

    /**
     * Some keys are owned by the second node, and each of them arrives there.
     */
    private static void awaitMoved(final java.util.function.IntFunction<String> owner, final Predicate<Integer> held)
            throws InterruptedException {
        // Collects the indices that n2 owns; the non-empty check keeps the wait below from passing
        // with nothing to check.
        final List<Integer> moved = new ArrayList<>();
        for (int i = 0; i < COUNT; i++) {
            if (owner.apply(i).equals("n2")) {
                moved.add(i);
            }
        }
        assertFalse(moved.isEmpty());
        await(() -> moved.stream().allMatch(held));
    }

    private Main start(final Path parent, final String id, final int port, final int[] ports) throws Exception {
        final Main node = Main.start(TestNodes.folder(parent, id, port, ports, "<enabled>false</enabled>", "cluster.replica-count=0\n"));
        // Registers the node as soon as it starts, so the after-each stop covers it even if a
        // later step fails.
        nodes.add(node);
        return node;
    }
}
