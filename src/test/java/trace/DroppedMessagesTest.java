/*
 * Starts a two-node cluster once for the class, with two system properties that shorten the
 * dropped-message sampling and write intervals, and removes those properties after the nodes stop.
 * The single test keeps a persistent QoS 0 subscription on node 2 for a client that node 2 owns,
 * then publishes from node 1 while that client is offline. It checks that the drop is counted on
 * node 2 but not in node 1's local metrics. It then checks that node 1's service gathers both the
 * per-client count and node 2's series. Clearing through node 1's service must empty the client
 * metrics on both nodes.
 */
package trace;

import app.brabevex.DroppedMessageMetrics;
import app.brabevex.ClientDroppedMessageMetrics;
import app.service.DroppedMessageService;
import cluster.ClusterConfig;
import netty.NettyLifecycle;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static bootstrap.TestNodes.await;
import static bootstrap.TestNodes.get;

/**
 * A QoS 0 message for a client of node 2 that is not connected is dropped on node 2, and node 1's
 * Dropped Messages data shows it; "Delete Data" clears it on both nodes.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class DroppedMessagesTest {

    static TwoNodes nodes;

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        // the series are sampled and gathered often, so that the test need not wait long
        System.setProperty("control-center.local.dropped.message.total.metric.timestamp.interval", "500");
        // System properties are JVM-wide, so both are set before the nodes are built and cleared
        // again in stop, leaving later test classes in the same JVM unaffected.
        System.setProperty("control-center.local.dropped.message.total.metric.write.scheduler.delay", "500");
        nodes = new TwoNodes(folder);
    }

    @AfterAll
    static void stop() {
        nodes.stop();
        System.clearProperty("control-center.local.dropped.message.total.metric.timestamp.interval");
        System.clearProperty("control-center.local.dropped.message.total.metric.write.scheduler.delay");
    }

    @Test
    void aDropOnNode2ShowsOnNode1AndDeleteDataClearsBothNodes() throws Exception {
        // a client id that node 2 owns
        String clientId = null;
        // Tries dropped-0, dropped-1 and so on until node 1's cluster view names n2 as owner; the
        // first pass runs the body because clientId starts null, and only the class timeout bounds
        // the search.
        for (int i = 0; clientId == null || !get(nodes.node1, ClusterConfig.class).getOwner(clientId).equals("n2"); i++) {
            clientId = "dropped-" + i;
        }
        // The connect helper turns clean session off, so the subscription outlives the disconnect
        // and node 2 keeps a session for a client that is no longer connected.
        final MqttClient subscriber = connect(nodes.node2, clientId);
        subscriber.subscribe("drop/topic", 0);
        subscriber.disconnect();
        subscriber.close();

        final MqttClient publisher = connect(nodes.node1, "drop-publisher");
        // Published on node 1, the message must reach the session on node 2; at QoS 0 it is
        // counted below as channel-not-writable rather than kept for the offline client.
        publisher.publish("drop/topic", "lost".getBytes(), 0, false);
        publisher.disconnect();
        publisher.close();

        final String id = clientId;
        // The drop belongs to the node holding the session, so it is awaited on node 2 while node
        // 1's own metrics must stay without the id.
        await(() -> get(nodes.node2, DroppedMessageMetrics.class).getClientMetrics().containsKey(id));
        assertFalse(get(nodes.node1, DroppedMessageMetrics.class).getClientMetrics().containsKey(id));

        final DroppedMessageService service = get(nodes.node1, DroppedMessageService.class);
        // The getters below read what this load gathered from the cluster, so it is waited on
        // first, for at most 10 seconds.
        service.loadDroppedMessages().get(10, TimeUnit.SECONDS);
        final ClientDroppedMessageMetrics counts = service.getClientDroppedMessages().get(id);
        assertNotNull(counts);
        // One publish to one offline subscriber gives exactly one drop.
        assertEquals(1, counts.getQos0ChannelNotWritableCount());
        // the series of node 2 reaches node 1 with the drop sampled
        await(() -> service.getDroppedMessages().containsKey("n2") && service.getDroppedMessages().containsKey("n1")
                && !service.getDroppedMessages().get("n2").getQos0ChannelNotWritableSeries().isEmpty()
                && service.getDroppedMessages().get("n2").getQos0ChannelNotWritableSeries().lastEntry().getValue() == 1L);

        // Issued on node 1 only; the next two lines check that node 2's metrics were cleared as
        // well.
        service.clearDroppedMessages().get(10, TimeUnit.SECONDS);
        assertTrue(service.getClientDroppedMessages().isEmpty());
        assertTrue(get(nodes.node1, DroppedMessageMetrics.class).getClientMetrics().isEmpty());
        assertTrue(get(nodes.node2, DroppedMessageMetrics.class).getClientMetrics().isEmpty());
    }

    private static MqttClient connect(final bootstrap.Main node, final String clientId) throws Exception {
        // The broker port is taken from each node's Netty lifecycle, so each client reaches the
        // node it was asked for.
        final MqttClient client = new MqttClient("tcp://127.0.0.1:" + node.getNetwork().getInstance(NettyLifecycle.class).getPort(),
                clientId, new MemoryPersistence());
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        client.connect(options);
        return client;
    }
}
