/*
 * Builds two nodes, A and B, that are never started. Each has its own Guice injector over the real
 * ClientSubscriptionReader store and a ring listing A and B, and the tests call the forwarder and
 * handler classes directly, collecting each answer in a Recorder. A proxy
 * ClusterCommunicationService logs every openQueue call with its target node instead of sending
 * it. replicateTo replays that log into the other node's handlers, which is how replication and
 * failover are tested without a network. The version gate reads the sender C's version from the
 * ClusterService bound in each node.
 */
package queue;

import app.cluster.transport.ClusterCommunicationService;
import app.core.CoreModule;
import app.request2.InflightMessagesRequest;
import app.request2.NewMessagesRequest;
import app.request2.QueueAddReplicationRequest;
import app.request2.QueueAddRequest;
import app.request2.QueueBatchedAddReplicationRequest;
import app.request2.QueueBatchedAddRequest;
import app.request2.QueueReadNewReplicationRequest;
import app.request2.QueueRemoveReplicationRequest;
import app.request2.QueueRemoveRequest;
import app.request.RequestReceiver;
import cluster.ClusterConfig;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hivemq.configuration.entity.cluster.ClusterEntity;
import config.ClusterConfiguration;
import config.ConfigLoader;
import config.ConfigReader;
import event.EventHub;
import filter.Filter;
import forwarding.BatchPublishHandler;
import forwarding.BindQueueHandler;
import forwarding.ClientListForwarder;
import forwarding.ClientListWithVersionForwarder;
import forwarding.DeclareQueueHandler;
import forwarding.ExtendedSubscriptionForwarder;
import forwarding.ExtendedSubscriptionListForwarder;
import forwarding.SubscriptionForwarder;
import forwarding.SubscriptionListForwarder;
import message.Message;
import messaging.QueryFuture;
import mqtt.message.Qos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import persistence.retained.ClusterService;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import replication.Replication.ReplicationTarget;
import replication.ReplicationService;
import request.Request;
import response.Recorder;
import response.ResponseStatus;
import sequence.IdGenerator;
import session.ClientSessions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The rules of client queues, through the real forwarders and the real store of two nodes A and B
 * that are not started: writes happen only on the owner of the queue id, the owner keeps the queue
 * order and sends each change to its replica, the replica applies them in order and holds the same
 * queue when it becomes the owner, an acknowledged message is not fetched again, and a node older
 * than 4.1.0 gets an empty list where a newer one gets none.
 */
class ClientQueueRulesTest {

    /**
     * Shared by both nodes and by every test; it is built once, after the CoreModule injector.
     */
    private static ConfigLoader configLoader;

    private Node a;
    private Node b;

    @BeforeAll
    static void codec() {
        Guice.createInjector(new CoreModule());
        // The ConfigLoader gets a fresh ConfigReader and an empty ClusterEntity.
        configLoader = new ConfigLoader(new ConfigReader(), new ClusterEntity());
    }

    @BeforeEach
    void clusterOfTwo() {
        // Fresh nodes for each test keep the stores and the sent logs of one test out of the next.
        a = new Node("A");
        b = new Node("B");
    }

    /**
     * One node: its view of the cluster, its store, its forwarders and the requests it sent.
     */
    private static final class Node {

        private final String id;
        private final ClusterConfig clusterConfig;
        private final ClusterService versions = new ClusterService();
        /**
         * Each entry is {request, target node id}, kept in the order openQueue was called;
         * replicateTo replays it in that order.
         */
        private final List<Object[]> sent = new ArrayList<>();
        private final Injector injector;

        private Node(final String id) {
            this.id = id;
            // Gives this node its identity by overriding getNodeId only.
            final ClusterConfiguration identity = new ClusterConfiguration(new ConfigReader()) {
                @Override
                public String getNodeId() {
                    return id;
                }
            };
            clusterConfig = new ClusterConfig(identity);
            // Both nodes start with the same member list, so they agree on every owner; clientOf
            // relies on this when it checks A's ring alone.
            clusterConfig.setNodeIds(List.of("A", "B"));
            // For openQueue, the proxy logs args[0] as the request and args[1] as the target, and
            // returns a QueryFuture proxy whose every method gives an already completed null
            // future. Every other method returns null.
            final ClusterCommunicationService communicationService = (ClusterCommunicationService) Proxy.newProxyInstance(
                    ClusterCommunicationService.class.getClassLoader(), new Class<?>[]{ClusterCommunicationService.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("openQueue")) {
                            sent.add(new Object[]{args[0], args[1]});
                            return Proxy.newProxyInstance(QueryFuture.class.getClassLoader(), new Class<?>[]{QueryFuture.class},
                                    (future, transform, handler) -> Futures.immediateFuture(null));
                        }
                        return null;
                    });
            // The store uses this node's ring, identity and proxy, and the same instance is bound
            // below as both ClientSubscriptionReader and ReplicationService, so every handler
            // works on one queue state.
            final ClientSubscriptionReader store = new ClientSubscriptionReader(clusterConfig, identity, communicationService,
                    configLoader, new IdGenerator(), new ClientSessions(clusterConfig, identity, communicationService, configLoader, null, null), new EventHub(new MetricRegistry()));
            injector = Guice.createInjector(binder -> {
                // The same ring is bound under both qualifiers, so all handlers agree on
                // ownership.
                binder.bind(ClusterConfig.class).annotatedWith(ClusterConfigQualifier.class).toInstance(clusterConfig);
                binder.bind(ClusterConfig.class).annotatedWith(SecondaryQueue.class).toInstance(clusterConfig);
                binder.bind(ClusterConfiguration.class).toInstance(identity);
                binder.bind(ConfigLoader.class).toInstance(configLoader);
                binder.bind(ClientSubscriptionReader.class).toInstance(store);
                binder.bind(ReplicationService.class).toInstance(store);
                binder.bind(IdGenerator.class).toInstance(new IdGenerator());
                // Binds this node's version table, so a test can set the version the handlers see
                // for a sender through node.versions.
                binder.bind(ClusterService.class).toInstance(versions);
            });
        }

        @SuppressWarnings("unchecked")
        private Recorder ask(final Class<? extends RequestReceiver> handler, final Object request, final String sender) {
            final Recorder recorder = new Recorder();
            ((RequestReceiver<Object>) injector.getInstance(handler)).receive(request, recorder, sender);
            return recorder;
        }

        /**
         * @return the topics of the next new messages, which are sent with the packet ids.
         */
        @SuppressWarnings("unchecked")
        private List<String> readNew(final String clientId, final int... packetIds) throws Exception {
            // The sender is C, so the version gate applies to C's stored version; a null payload
            // is returned as null rather than an empty list.
            final Recorder read = ask(ClientListWithVersionForwarder.class,
                    new NewMessagesRequest(clientId, 0, ImmutableIntArray.copyOf(packetIds)), "C");
            assertEquals(ResponseStatus.OK, read.status());
            return read.payload == null ? null : topics((List<Message>) read.payload);
        }

        @SuppressWarnings("unchecked")
        private List<String> inFlight(final String clientId) throws Exception {
            final Recorder read = ask(ClientListForwarder.class, new InflightMessagesRequest(clientId, 0, 100), "C");
            assertEquals(ResponseStatus.OK, read.status());
            // Formats each in-flight message as "packetId topic", for example "2 t/2".
            return ((List<Message>) read.payload).stream().map(message -> message.getPacketId() + " " + message.getTopic())
                    .collect(Collectors.toList());
        }

        /**
         * Hands each request sent to the other node to that node's receiver, in order.
         */
        private void replicateTo(final Node other) throws Exception {
            for (final Object[] send : sent) {
                // Every logged request must target the other node. The handler is picked by type:
                // single add, batched add and read-new each have their own receiver, and anything
                // else, such as a remove, goes to BindQueueHandler. Each is sent with A as the
                // sender.
                assertEquals(other.id, send[1]);
                final Object request = send[0];
                final Class<? extends RequestReceiver> handler = request instanceof QueueAddReplicationRequest ? ExtendedSubscriptionForwarder.class
                        : request instanceof QueueBatchedAddReplicationRequest ? ExtendedSubscriptionListForwarder.class
                        : request instanceof QueueReadNewReplicationRequest ? BatchPublishHandler.class
                        : BindQueueHandler.class;
                assertEquals(ResponseStatus.OK, other.ask(handler, request, "A").status());
            }
        }
    }

    private static Message message(final String topic) {
        // A QoS 1 message with a one-byte payload and its last flag false.
        return new Message(topic, Qos.AT_LEAST_ONCE, new byte[]{1}, false);
    }

    private static List<String> topics(final List<Message> messages) {
        return messages.stream().map(Message::getTopic).collect(Collectors.toList());
    }

    private String clientOf(final String owner) {
        // Returns the first client<i> that A's ring assigns to owner; both rings are the same, so
        // B agrees.
        for (int i = 0; ; i++) {
            if (a.clusterConfig.getOwner("client" + i).equals(owner)) {
                return "client" + i;
            }
        }
    }

    private void queue(final Node node, final String clientId) throws Exception {
        // Queues t/1 alone, t/2 and t/3 as one batch, then t/4 alone, so the queue order is t/1,
        // t/2, t/3, t/4.
        assertEquals(ResponseStatus.OK, node.ask(SubscriptionForwarder.class, new QueueAddRequest(clientId, false, message("t/1"), true, false), "B").status());
        assertEquals(ResponseStatus.OK, node.ask(SubscriptionListForwarder.class,
                new QueueBatchedAddRequest(clientId, false, List.of(message("t/2"), message("t/3")), true), "B").status());
        assertEquals(ResponseStatus.OK, node.ask(SubscriptionForwarder.class, new QueueAddRequest(clientId, false, message("t/4"), true, false), "B").status());
    }

    @Nested
    class Owner {

        @Test
        void keepsTheQueueOrderAcrossReads() throws Exception {
            final String clientId = clientOf("A");
            queue(a, clientId);

            assertEquals(List.of("t/1", "t/2"), a.readNew(clientId, 1, 2));
            // Only two messages are left, so packet ids 3 and 4 are used and 5 stays free; in
            // flight then pairs ids 1 to 4 with t/1 to t/4.
            assertEquals(List.of("t/3", "t/4"), a.readNew(clientId, 3, 4, 5));
            assertEquals(List.of("1 t/1", "2 t/2", "3 t/3", "4 t/4"), a.inFlight(clientId));
        }

        @Test
        void refusesWritesOffTheOwner() throws Exception {
            // B owns this client, so A refuses each kind of write and read, and its sent log stays
            // empty.
            final String clientId = clientOf("B");

            assertEquals(ResponseStatus.NOT_RESPONSIBLE,
                    a.ask(SubscriptionForwarder.class, new QueueAddRequest(clientId, false, message("t/1"), true, false), "B").status());
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, a.ask(SubscriptionListForwarder.class,
                    new QueueBatchedAddRequest(clientId, false, List.of(message("t/1")), true), "B").status());
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, a.ask(DeclareQueueHandler.class, new QueueRemoveRequest(clientId, 1), "B").status());
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, a.ask(ClientListWithVersionForwarder.class,
                    new NewMessagesRequest(clientId, 0, ImmutableIntArray.of(1)), "B").status());
            assertEquals(List.of(), a.sent);
        }

        @Test
        void doesNotFetchAnAcknowledgedMessageAgain() throws Exception {
            final String clientId = clientOf("A");
            queue(a, clientId);
            a.readNew(clientId, 1, 2);

            // Removing packet id 1 acknowledges t/1. The next read gets ids 1, 3 and 4 but returns
            // only t/3 and t/4, giving t/3 the freed id 1 and t/4 id 3. t/1 is not fetched again.
            assertEquals(ResponseStatus.OK, a.ask(DeclareQueueHandler.class, new QueueRemoveRequest(clientId, 1), "B").status());

            assertEquals(List.of("2 t/2"), a.inFlight(clientId));
            assertEquals(List.of("t/3", "t/4"), a.readNew(clientId, 1, 3, 4));
            assertEquals(ResponseStatus.OK, a.ask(DeclareQueueHandler.class, new QueueRemoveRequest(clientId, 2), "B").status());
            assertEquals(List.of("1 t/3", "3 t/4"), a.inFlight(clientId));
        }
    }

    @Nested
    class Replica {

        @Test
        void appliesTheOwnersChangesInOrderAndHoldsTheSameQueueAsNewOwner() throws Exception {
            final String clientId = clientOf("A");
            queue(a, clientId);
            a.readNew(clientId, 1, 2);
            // The status is not checked here; the Owner tests already cover the remove.
            a.ask(DeclareQueueHandler.class, new QueueRemoveRequest(clientId, 1), "B");

            // The batch stays one request, so the log holds three adds, then the read-new and the
            // remove, all to B.
            assertEquals(List.of(QueueAddReplicationRequest.class, QueueBatchedAddReplicationRequest.class, QueueAddReplicationRequest.class,
                            QueueReadNewReplicationRequest.class, QueueRemoveReplicationRequest.class),
                    a.sent.stream().map(send -> send[0].getClass()).collect(Collectors.toList()));
            assertEquals(List.of("B"), a.sent.stream().map(send -> send[1]).distinct().collect(Collectors.toList()));
            a.replicateTo(b);

            // With B now alone in its ring, B becomes the owner and must show A's state: t/2 still
            // in flight under id 2, and t/3 and t/4 new under ids 5 and 6.
            b.clusterConfig.setNodeIds(List.of("B"));
            assertEquals(List.of("2 t/2"), b.inFlight(clientId));
            assertEquals(List.of("t/3", "t/4"), b.readNew(clientId, 5, 6));
        }

        @Test
        void refusesTheOwnersChangesOnTheOwner() throws Exception {
            final String clientId = clientOf("A");

            // A owns this client, so a replication request that reaches A is refused.
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, a.ask(ExtendedSubscriptionForwarder.class, new QueueAddReplicationRequest(clientId,
                    false, message("t/1"), Long.MAX_VALUE, ReplicationTarget.REPLICA,
                    new Filter(Map.of("A", 1L)), false), "B").status());
        }
    }

    @Nested
    class VersionGate {

        @Test
        void givesAnOlderNodeAnEmptyListWhereANewerOneGetsNone() throws Exception {
            final String clientId = clientOf("A");
            // With C at 4.0.5, an empty queue is read as an empty list; with C at 4.2.0, the same
            // empty read gives a null payload.
            a.versions.storeVersion("C", "4.0.5");

            assertEquals(List.of(), a.readNew(clientId, 1));

            a.versions.storeVersion("C", "4.2.0");
            assertNull(a.readNew(clientId, 1));

            // Once messages are queued, C at 4.2.0 gets them as a list.
            queue(a, clientId);
            assertEquals(List.of("t/1"), a.readNew(clientId, 1));
        }
    }
}
