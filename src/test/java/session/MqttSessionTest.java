/*
 * Integration tests that start a two-node cluster once for the class and drive it with real Paho
 * MQTT 3 and MQTT 5 clients connected to each node's Netty listener. The helpers ask node1's
 * ClusterConfig which node owns a client id and read the session from that owner's ClientSessions,
 * so assertions follow the owner whichever node the client connected to. The static nodes and
 * helpers are also used by PublishTest and SubscriptionTest through static import. Each test uses
 * its own client ids, so sessions from other tests do not affect it. Session state reaches the
 * owner and replica asynchronously, so most checks poll with await instead of asserting at once.
 */
package session;

import app.connection.ConnectionCounter;
import bootstrap.Main;
import bootstrap.TestNodes;
import client.model.ClientInfo;
import client.model.ClientServiceProviderImpl;
import client.model.ClientSession;
import cluster.ClusterConfig;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import metrics.NettyMetrics;
import netty.NettyLifecycle;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import session.SessionInfo.SessionType;
import store.RetainedStore;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static bootstrap.TestNodes.await;
import static bootstrap.TestNodes.get;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Two nodes started as the node's start does, with real MQTT clients on their MQTT listeners: the
 * owner of a client id holds the session, a second connection takes it over, the Control Center's
 * store disconnects clients, every node lists the clients, and connections are counted.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class MqttSessionTest {

    /**
     * Set by startNodes and read by every helper; PublishTest assigns null to node1 after stopping
     * it, which is why its teardown checks for null.
     */
    static Main node1;
    static Main node2;

    /**
     * JUnit supplies a temporary directory for the nodes' files; startNodes is kept separate so
     * the other test classes can start their own pair the same way.
     */
    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        startNodes(folder);
    }

    /**
     * Starts two nodes of one cluster on 127.0.0.1 and waits until both have joined.
     */
    static void startNodes(final Path folder) throws Exception {
        // owner() maps the id "n1" to node1 and any other id to node2, and the tests that connect
        // to node1 expect getConnectedNode to be "n1", so nodes[0] must be the node with id n1.
        final Main[] nodes = TestNodes.startTwo(folder);
        node1 = nodes[0];
        node2 = nodes[1];
    }

    @AfterAll
    static void stop() {
        node2.stop();
        node1.stop();
    }

    /**
     * The port is read from the node's own NettyLifecycle instance, so it is whatever port that
     * node actually bound.
     */
    static String uri(final Main node) {
        return "tcp://127.0.0.1:" + node.getNetwork().getInstance(NettyLifecycle.class).getPort();
    }

    /**
     * Always asks node1's view of the cluster, so this needs node1 running; with two nodes, any
     * owner id other than "n1" means node2.
     */
    static Main owner(final String clientId) {
        return get(node1, ClusterConfig.class).getOwner(clientId).equals("n1") ? node1 : node2;
    }

    /**
     * Returns null while the owner holds no session for the id, which is why the waits below check
     * for null before calling methods on the result.
     */
    static ClientSession session(final String clientId) {
        return get(owner(clientId), ClientSessions.class).get(clientId);
    }

    /**
     * MQTT 3.1.1 client with in-memory persistence; connect blocks until the broker answers, and
     * cleanSession false asks the broker to keep the session after a disconnect.
     */
    static MqttClient connect3(final Main node, final String clientId, final boolean cleanSession) throws Exception {
        final MqttClient client = new MqttClient(uri(node), clientId, new MemoryPersistence());
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(cleanSession);
        client.connect(options);
        return client;
    }

    /**
     * An MQTT 5 client that records the reason code of the DISCONNECT it receives.
     */
    private static org.eclipse.paho.mqttv5.client.MqttClient connect5(final Main node, final String clientId, final long expiry,
                                                                     final CompletableFuture<Integer> disconnected) throws Exception {
        final org.eclipse.paho.mqttv5.client.MqttClient client =
                new org.eclipse.paho.mqttv5.client.MqttClient(uri(node), clientId, new org.eclipse.paho.mqttv5.client.persist.MemoryPersistence());
        // Only disconnected does any work; the other callbacks are required by the MqttCallback
        // interface and ignore their events.
        client.setCallback(new MqttCallback() {
            @Override
            public void disconnected(final MqttDisconnectResponse response) {
                // Completes the future with the reason code of the DISCONNECT packet sent by the
                // server; a later completion attempt has no effect, so the first reason code is
                // kept.
                disconnected.complete(response.getReturnCode());
            }

            @Override
            public void mqttErrorOccurred(final MqttException exception) {
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
            }

            @Override
            public void deliveryComplete(final IMqttToken token) {
            }

            @Override
            public void connectComplete(final boolean reconnect, final String serverURI) {
            }

            @Override
            public void authPacketArrived(final int reasonCode, final MqttProperties properties) {
            }
        });
        final MqttConnectionOptions options = new MqttConnectionOptions();
        // Clean start off plus an expiry interval in seconds keeps the session for that long after
        // the connection ends; the expiry test passes 1 and the Control Center test passes 60.
        options.setCleanStart(false);
        options.setSessionExpiryInterval(expiry);
        client.connect(options);
        return client;
    }

    @Test
    void the_owner_of_the_client_id_and_its_replica_hold_the_session() throws Exception {
        final MqttClient client = connect3(node1, "holder", false);
        // The client connected to node1, but the session lives on the owner of "holder", which may
        // be node2, so the test waits for it there.
        await(() -> session("holder") != null && session("holder").isConnected());
        // The connected node records where the TCP connection is, not which node owns the session.
        assertEquals("n1", session("holder").getConnectedNode());
        // With two nodes, the replica is whichever node is not the owner.
        final Main replica = owner("holder") == node1 ? node2 : node1;
        await(() -> get(replica, ClientSessions.class).get("holder") != null);

        client.disconnect();
        // A clean disconnect must mark both the owner's copy and the replica's copy as
        // disconnected.
        await(() -> !session("holder").isConnected());
        await(() -> !get(replica, ClientSessions.class).get("holder").isConnected());
        client.close();
    }

    @Test
    void a_connection_of_the_same_client_id_on_the_other_node_takes_the_session_over() throws Exception {
        final MqttClient first = connect3(node1, "taken", false);
        // Same client id on the other node while the first connection is still open: the broker
        // must close the first connection instead of refusing the second.
        final MqttClient second = connect3(node2, "taken", false);
        // The first client notices only once the server closes its connection, so this polls
        // instead of asserting at once.
        await(() -> !first.isConnected());
        assertTrue(second.isConnected());
        assertEquals("n2", session("taken").getConnectedNode());
        assertTrue(session("taken").isConnected());
        // Node1 held the first connection and must also drop the channel it kept for "taken" in
        // its ClientSessionStoreImpl.
        await(() -> get(node1, ClientSessionStoreImpl.class).getChannel("taken") == null);
        second.disconnect();
        // first is closed even though it is already disconnected, to release the client's
        // resources.
        first.close();
        second.close();
    }

    @Test
    void the_control_center_disconnects_a_client_on_the_node_that_holds_it() throws Exception {
        final CompletableFuture<Integer> reason = new CompletableFuture<>();
        // Expiry 60 keeps the session after the forced disconnect, so removeSession below still
        // has a session to remove.
        final org.eclipse.paho.mqttv5.client.MqttClient client = connect5(node1, "forced", 60, reason);
        // The request is made on node2 while the client is connected to node1, so it has to reach
        // the node that holds the connection; the future yields true when a client was
        // disconnected.
        assertTrue(get(node2, RetainedStore.class).disconnectClient("forced", true, SessionType.CONTROL_CENTER, "admin").get(10, TimeUnit.SECONDS));
        // 0x98 is the MQTT 5 reason code for an administrative action, which is what the client
        // must receive.
        assertEquals(0x98, reason.get(10, TimeUnit.SECONDS));
        await(() -> !session("forced").isConnected());

        // A non-null result from the future means a session existed and was removed; the owner
        // then drops it, as the next line waits for.
        assertTrue(get(node2, RetainedStore.class).removeSession("forced", SessionType.CONTROL_CENTER, "admin").get(10, TimeUnit.SECONDS) != null);
        await(() -> session("forced") == null);
        // An unknown client id yields false rather than a failed future.
        assertFalse(get(node1, RetainedStore.class).disconnectClient("nobody", true, SessionType.CONTROL_CENTER, "admin").get(10, TimeUnit.SECONDS));
        client.close();
    }

    @Test
    void every_node_lists_the_clients_of_the_cluster() throws Exception {
        final MqttClient online = connect3(node1, "listed-online", false);
        final MqttClient offline = connect3(node2, "listed-offline", false);
        offline.disconnect();
        // The listing is reloaded only after the offline session is known to be disconnected, so
        // the reload sees both clients in their final states.
        await(() -> session("listed-offline") != null && !session("listed-offline").isConnected());
        for (final Main node : List.of(node1, node2)) {
            final ClientServiceProviderImpl clients = get(node, ClientServiceProviderImpl.class);
            // reload(true) refreshes the node's client listing; the wait of up to 20 seconds
            // covers gathering the data across the cluster.
            clients.reload(true).get(20, TimeUnit.SECONDS);
            final Map<String, ClientInfo> listed = new java.util.HashMap<>();
            // Entries are keyed by client id so the assertions can look each client up by name.
            clients.getClients(0, 100, null, null, Map.of()).forEach(info -> listed.put(info.getClientId(), info));
            assertTrue(listed.get("listed-online").isConnected());
            // The node reported is the one that holds the connection; the offline client keeps the
            // node it was last connected to, n2.
            assertEquals("n1", listed.get("listed-online").getNode());
            // The clients connect over loopback, so the recorded address is 127.0.0.1.
            assertEquals("127.0.0.1", listed.get("listed-online").getIpAddress());
            assertFalse(listed.get("listed-offline").isConnected());
            assertEquals("n2", listed.get("listed-offline").getNode());
        }
        online.disconnect();
        online.close();
        offline.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void connections_are_counted_and_the_broker_metrics_registered() throws Exception {
        final ConnectionCounter counter = node2.getNetwork().getInstance(ConnectionCounter.class);
        final MetricRegistry registry = get(node2, MetricRegistry.class);
        // Counts are compared against this baseline, so connections from other tests that are
        // still open on node2 do not matter.
        final long before = counter.getCount();
        final MqttClient client = connect3(node2, "counted", true);
        await(() -> counter.getCount() == before + 1);
        // The networking.connections gauge must report the same value as the ConnectionCounter,
        // and NettyMetrics keeps its own count that must match too.
        assertEquals(before + 1, ((Gauge<Number>) registry.getGauges().get("networking.connections")).getValue().longValue());
        assertEquals(before + 1, get(node2, NettyMetrics.class).getConnectionCount().getCount());
        assertTrue(registry.getGauges().containsKey("networking.channels.open"));
        assertTrue(registry.getGauges().containsKey("networking.handlers"));
        client.disconnect();
        // After the disconnect, both counts must return to the baseline; the wait covers the
        // server closing the channel asynchronously.
        await(() -> counter.getCount() == before && get(node2, NettyMetrics.class).getConnectionCount().getCount() == before);
        client.close();
    }

    /**
     * A persistent session is present again at a reconnect, a clean one is not and ends at the
     * disconnect; an MQTT 5 session ends once its expiry interval has passed.
     */
    @Test
    void sessions_outlive_a_disconnect_by_their_kind_and_expiry() throws Exception {
        MqttClient client = connect3(node1, "persistent", false);
        client.disconnect();
        await(() -> !session("persistent").isConnected());
        // Reconnecting the persistent client on the other node: session present true shows that
        // the session kept by the owner is visible from node2 as well.
        client = new MqttClient(uri(node2), "persistent", new MemoryPersistence());
        final MqttConnectOptions persistent = new MqttConnectOptions();
        persistent.setCleanSession(false);
        assertTrue(client.connectWithResult(persistent).getSessionPresent());
        client.disconnect();
        client.close();

        client = connect3(node1, "clean", true);
        // A clean session exists while its client is connected; this is asserted without waiting,
        // because connect returns only after the broker accepted the client.
        assertNotNull(session("clean"));
        client.disconnect();
        // A clean session ends with its connection, so the owner removes it after the disconnect.
        await(() -> session("clean") == null);
        client.close();

        final org.eclipse.paho.mqttv5.client.MqttClient expiring = connect5(node2, "expiring", 1, new CompletableFuture<>());
        // Waits until the owner has recorded the 1-second expiry interval sent in CONNECT.
        await(() -> session("expiring") != null && session("expiring").getSessionExpiryInterval() == 1);
        expiring.disconnect();
        await(() -> session("expiring") != null && !session("expiring").isConnected());
        // 1200 ms is 200 ms past the 1-second expiry, and the next line asserts without waiting,
        // so the owner must remove the session within that margin.
        Thread.sleep(1200);
        assertNull(session("expiring"));
        expiring.close();
    }
}
