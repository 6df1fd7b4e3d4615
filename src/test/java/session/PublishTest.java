/*
 * Tests delivery across the two nodes started by MqttSessionTest.startNodes, reusing its static
 * nodes and helpers. Each publish goes through a short-lived clean-session client that connects,
 * publishes and disconnects, so delivery depends on the broker alone. Receivers push "topic
 * payload" strings onto a blocking queue, and tests poll it with a timeout, so a missing message
 * shows up as null instead of hanging. The order annotations run the retained-message test last
 * because it stops node1 and leaves only node2 for the rest of the class.
 */
package session;

import app.cluster.transport.ClusterCommunicationService;
import app.publish.ClusterPublishRequest;
import app.retry.ResponseAwaitingRetry;
import bootstrap.Main;
import com.google.common.collect.ImmutableList;
import delivery.ClientHandle;
import message.Message;
import mqtt.message.Qos;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static bootstrap.TestNodes.await;
import static bootstrap.TestNodes.get;
import static session.MqttSessionTest.*;

/**
 * Two nodes started as the node's start does, with real MQTT clients: a message published on one
 * node reaches the subscribers on the other, one member of a shared group, a persistent session
 * that was away, and later subscribers of a retained message, also after a node stopped.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PublishTest {

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        startNodes(folder);
    }

    /**
     * node1 is already stopped and set to null once the order-4 test has run.
     */
    @AfterAll
    static void stopNodes() {
        if (node1 != null) {
            node1.stop();
        }
        node2.stop();
    }

    /**
     * A client whose received messages are kept as "topic payload".
     */
    private static MqttClient receiver(final Main node, final String clientId, final boolean cleanSession,
                                       final BlockingQueue<String> received) throws Exception {
        final MqttClient client = new MqttClient(uri(node), clientId, new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                // The payload is decoded with the platform charset; an empty payload yields the
                // topic followed by one space, which the retained-message test expects.
                received.add(topic + " " + new String(message.getPayload()));
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
            }
        });
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(cleanSession);
        client.connect(options);
        return client;
    }

    private static void publish(final Main node, final String topic, final String payload, final int qos, final boolean retained)
            throws Exception {
        // Each call reuses the id "publisher" with a clean session, so no state carries over from
        // an earlier publish; the synchronous client's publish returns once its publish flow
        // completes, so the disconnect right after does not cut it off.
        final MqttClient publisher = connect3(node, "publisher", true);
        publisher.publish(topic, payload.getBytes(), qos, retained);
        publisher.disconnect();
        publisher.close();
    }

    private static String next(final BlockingQueue<String> received) throws InterruptedException {
        // Returns null when nothing arrives within 10 seconds.
        return received.poll(10, TimeUnit.SECONDS);
    }

    @Test
    @Order(1)
    void a_message_published_on_one_node_reaches_the_subscribers_on_the_other() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final MqttClient subscriber = receiver(node2, "sub", true, received);
        // Subscribes on node2 while both publishes go to node1, so each message must cross the
        // cluster.
        subscriber.subscribe("a/#", 1);
        publish(node1, "a/b", "one", 1, false);
        publish(node1, "a/c", "zero", 0, false);
        // Both messages come from one publisher in sequence, and they must arrive in that order,
        // the QoS 1 message first and then the QoS 0 one.
        assertEquals("a/b one", next(received));
        assertEquals("a/c zero", next(received));
        subscriber.disconnect();
        subscriber.close();
    }

    @Test
    @Order(2)
    void one_member_of_a_shared_group_gets_each_message() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final MqttClient first = receiver(node1, "member1", true, received);
        final MqttClient second = receiver(node2, "member2", true, received);
        // $share/g/s/t puts both clients, on different nodes, in group g for the filter s/t.
        first.subscribe("$share/g/s/t", 1);
        second.subscribe("$share/g/s/t", 1);
        publish(node1, "s/t", "once", 1, false);
        assertEquals("s/t once", next(received));
        // The extra one-second poll proves the second member did not get a copy too.
        assertNull(received.poll(1, TimeUnit.SECONDS));
        first.disconnect();
        second.disconnect();
        first.close();
        second.close();
    }

    @Test
    @Order(2)
    void a_persistent_session_gets_what_was_published_while_it_was_away() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // cleanSession false plus a subscription, then a disconnect, leaves a persistent session
        // that must queue what is published meanwhile.
        MqttClient client = receiver(node1, "away", false, received);
        client.subscribe("p/t", 1);
        client.disconnect();
        client.close();
        publish(node1, "p/t", "first", 1, false);
        publish(node2, "p/t", "second", 1, false);
        // The client comes back on node2 while one of the messages was published on node1; both
        // queued messages must arrive in publish order.
        client = receiver(node2, "away", false, received);
        assertEquals("p/t first", next(received));
        assertEquals("p/t second", next(received));
        client.disconnect();
        client.close();
    }

    /**
     * A subscription caps the QoS of what it receives; a forwarded publish that comes again is
     * answered from the cache and not delivered twice.
     */
    @Test
    @Order(3)
    void rules_of_the_owner_that_queues_a_forwarded_message() throws Exception {
        final BlockingQueue<Integer> qos = new LinkedBlockingQueue<>();
        final MqttClient capped = connect3(node2, "capped", true);
        // Subscribes at QoS 0 and records the QoS of each message delivered to this subscription.
        capped.subscribe("c/#", 0, (topic, message) -> qos.add(message.getQos()));
        publish(node1, "c/d", "one", 1, false);
        // Published at QoS 1 but delivered at 0, the subscription's maximum.
        assertEquals(0, qos.poll(10, TimeUnit.SECONDS));

        // The message is built once and sent twice below, so the owner sees the same forwarded
        // publish a second time.
        final Message message = new Message("c/e", Qos.AT_LEAST_ONCE, "twice".getBytes(), false, 1L, 4242L, ImmutableList.of());
        final ClusterPublishRequest request = new ClusterPublishRequest(message, 0, "capped", false, false, false, false, null);
        // Both sends must be answered DELIVERED, the second from the owner's cache, while the
        // client gets the message only once.
        for (int i = 0; i < 2; i++) {
            // The request goes from node1 to whichever node owns "capped", which may be node1
            // itself.
            assertEquals(ClientHandle.DELIVERED, get(node1, ClusterCommunicationService.class)
                    .openQueue(request, owner("capped") == node1 ? "n1" : "n2", ClientHandle.class)
                    .transform(new ResponseAwaitingRetry<>(ClientHandle.class)).get(10, TimeUnit.SECONDS));
        }
        // The one delivery arrives capped at QoS 0 although the message was built as
        // AT_LEAST_ONCE, and the one-second poll after it must find no second copy.
        assertEquals(0, qos.poll(10, TimeUnit.SECONDS));
        assertNull(qos.poll(1, TimeUnit.SECONDS));
        capped.disconnect();
        capped.close();
    }

    /**
     * Also after the other node stopped: the retained message and the persistent session are
     * served by the node that is left.
     */
    @Test
    @Order(4)
    void a_retained_message_reaches_later_subscribers_until_an_empty_one_clears_it() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // "left" leaves a persistent session subscribed to p/u behind, to be served by node2 after
        // node1 stops.
        MqttClient client = receiver(node1, "left", false, received);
        client.subscribe("p/u", 1);
        client.disconnect();
        client.close();
        publish(node1, "r/x", "kept", 1, true);
        client = receiver(node2, "later", true, received);
        // The retained message published before the subscription must be delivered when the
        // subscription is made.
        client.subscribe("r/+", 1);
        assertEquals("r/x kept", next(received));
        client.disconnect();
        client.close();

        node1.stop();
        // Setting node1 to null makes the class teardown skip it.
        node1 = null;
        // Waits until node2 sees itself as the only node in the cluster before checking what it
        // serves alone.
        await(() -> get(node2, cluster.ClusterConfig.class).getNodeIds().size() == 1);
        client = receiver(node2, "later", true, received);
        client.subscribe("r/+", 1);
        // After node1 stopped, node2 alone still returns the retained message to a new subscriber.
        assertEquals("r/x kept", next(received));
        publish(node2, "p/u", "kept for left", 1, false);
        // Reconnecting "left" on node2 must deliver the message queued for its persistent session
        // while it was away.
        final MqttClient left = receiver(node2, "left", false, received);
        assertEquals("p/u kept for left", next(received));
        left.disconnect();
        left.close();

        // A retained publish with an empty payload clears the retained message, and the current
        // subscriber of r/+ still receives it as an ordinary empty message.
        publish(node2, "r/x", "", 1, true);
        assertEquals("r/x ", next(received), "the subscriber of the topic gets the empty message");
        client.disconnect();
        client.close();
        client = receiver(node2, "later", true, received);
        client.subscribe("r/x", 1);
        // A fresh subscription to r/x gets nothing within 2 seconds, so the retained message is
        // gone.
        assertNull(received.poll(2, TimeUnit.SECONDS));
        client.disconnect();
        client.close();
    }
}
