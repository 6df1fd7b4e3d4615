/*
 * Checks where subscriptions are stored across the two nodes started by
 * MqttSessionTest.startNodes. topicOwner asks node1's ClusterConfig which node owns a filter's
 * first segment and returns either that node or the other one as replica, and own reads a client's
 * subscription list from the owner of its client id. Each test subscribes through a real client,
 * then reads these stores directly on the nodes.
 */
package session;

import app.providers.SubscriptionHolder;
import app.providers.TopicUtils;
import app.services.TopicWrapper;
import app.subscription.SubscriptionStore;
import bootstrap.Main;
import cluster.ClusterConfig;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import store.ClientService;
import topic.Account;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;
import static bootstrap.TestNodes.await;
import static bootstrap.TestNodes.get;
import static session.MqttSessionTest.*;

/**
 * Two nodes started as the node's start does, with real MQTT clients that subscribe: the topic tree
 * is held by the owner of each topic's first segment and its replica, a client's own subscriptions
 * by the owner of its client id, and a persistent session keeps them across a reconnect.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class SubscriptionTest {

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        startNodes(folder);
    }

    @AfterAll
    static void stopNodes() {
        stop();
    }

    /**
     * replica is XORed with the ownership: owner n1 with replica false gives node1, and owner n1
     * with replica true gives node2, the other node of the pair.
     */
    private static Main topicOwner(final String filter, final boolean replica) {
        final boolean first = get(node1, ClusterConfig.class).getOwner(TopicUtils.firstSegments(filter, 1)).equals("n1");
        return first != replica ? node1 : node2;
    }

    /**
     * @return the clients that the node finds for a published topic.
     */
    private static Set<String> subscribers(final Main node, final String topic, final String group) {
        // Returns the ids of the clients whose subscriptions match a published topic; the group
        // argument selects shared subscribers, null the plain ones.
        return get(node, SubscriptionStore.class).getTopicSubscribers(topic, group).stream()
                .map(SubscriptionHolder::getClientId).collect(Collectors.toSet());
    }

    private static Set<String> own(final String clientId) {
        return get(owner(clientId), ClientService.class).getClientSubscriptions(clientId).getSubscriptions().stream()
                .map(Account::getTopic).collect(Collectors.toSet());
    }

    @Test
    void a_subscription_is_held_by_the_owner_and_the_replica_of_its_topic_until_unsubscribe() throws Exception {
        final MqttClient client = connect3(node1, "s1", true);
        // The granted QoS must equal the requested 1.
        assertArrayEquals(new int[]{1}, client.subscribeWithResponse(new String[]{"a/b"}, new int[]{1}).getGrantedQos());
        for (final Main node : new Main[]{topicOwner("a/b", false), topicOwner("a/b", true)}) {
            // Polls both the topic's owner and its replica, since the subscription reaches them
            // asynchronously, and checks the stored filter with its QoS.
            await(() -> get(node, SubscriptionStore.class).getSubscribers("a/b", null).stream()
                    .anyMatch(holder -> holder.getClientId().equals("s1")
                            && holder.getSubscriptions().contains(new TopicWrapper("a/b", mqtt.message.Qos.AT_LEAST_ONCE, null))));
        }
        // The client's own subscription list on the owner of its id lists the filter too.
        assertEquals(Set.of("a/b"), own("s1"));

        client.unsubscribe("a/b");
        for (final Main node : new Main[]{topicOwner("a/b", false), topicOwner("a/b", true)}) {
            // Unsubscribe must remove the filter from both copies of the topic tree.
            await(() -> get(node, SubscriptionStore.class).getSubscribers("a/b", null).isEmpty());
        }
        assertEquals(Set.of(), own("s1"));
        client.disconnect();
        client.close();
    }

    @Test
    void wildcard_and_shared_subscriptions_match_the_topics_of_their_filter() throws Exception {
        final MqttClient client = connect3(node2, "s2", true);
        client.subscribe(new String[]{"w/+", "$share/g/x/#"}, new int[]{1, 0});
        // w/+ matches one level: w/1 matches, while w/1/2 has one level too many.
        assertEquals(Set.of("s2"), subscribers(topicOwner("w/+", false), "w/1", null));
        assertEquals(Set.of(), subscribers(topicOwner("w/+", false), "w/1/2", null));
        // x/# matches x/y/z for group g and is also found on the replica; a different group, h,
        // finds no subscriber on the owner.
        assertEquals(Set.of("s2"), subscribers(topicOwner("x/#", true), "x/y/z", "g"));
        assertEquals(Set.of(), subscribers(topicOwner("x/#", false), "x/y/z", "h"));
        client.disconnect();
        client.close();
    }

    /**
     * A persistent session keeps its subscriptions; a clean start takes them away.
     */
    @Test
    void a_persistent_session_keeps_its_subscriptions_across_a_reconnect_on_the_other_node() throws Exception {
        MqttClient client = connect3(node1, "keeper", false);
        client.subscribe("k/1", 1);
        client.disconnect();
        client.close();
        // Reconnecting the persistent client on node2 must find the session kept by the owner,
        // with its subscription on both the client's side and the topic's side.
        client = new MqttClient(uri(node2), "keeper", new MemoryPersistence());
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        assertTrue(client.connectWithResult(options).getSessionPresent());
        assertEquals(Set.of("k/1"), own("keeper"));
        assertEquals(Set.of("keeper"), subscribers(topicOwner("k/1", false), "k/1", null));
        client.disconnect();
        client.close();

        client = connect3(node2, "keeper", true);
        // A clean start on the same id must remove the kept subscription from both places; removal
        // is asynchronous, so the test polls.
        await(() -> own("keeper").isEmpty() && subscribers(topicOwner("k/1", false), "k/1", null).isEmpty());
        client.disconnect();
        client.close();
    }
}
