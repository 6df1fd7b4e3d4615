/*
 * Checks retained messages, client attributes and the incoming message flow through their request
 * handlers. It uses two views of one ring, n1 and n2, each naming itself. Sends to replicas go
 * through a proxy transport that records the target node and the request and acknowledges at once.
 * A test can then hand those recorded requests to the replica's handlers by itself. Each group
 * builds an owner store on n1 and, where needed, a replica store on n2; a handler called for a key
 * its node does not own answers NOT_RESPONSIBLE.
 */
package app.retained;

import app.cluster.transport.ClusterCommunicationService;
import app.core.CoreModule;
import app.incoming.IncomingMessageFlowPollAllHandler;
import app.incoming.IncomingMessageFlowPollAllRequest;
import app.incoming.IncomingMessageFlowPutHandler;
import app.incoming.IncomingMessageFlowPutRequest;
import app.messages.PublishMessage;
import app.providers.RetainedMessageStore;
import app.retry.RetryableRequest;
import attribute.AttributeDeleteHandler;
import attribute.AttributeDeleteRequest;
import attribute.AttributeReplicateStoreHandler;
import attribute.AttributeReplicateStoreRequest;
import attribute.AttributeRetrieveHandler;
import attribute.AttributeRetrieveRequest;
import attribute.AttributeStoreHandler;
import attribute.AttributeStoreRequest;
import cleanup.CleanupResult;
import cleanup.RetainedCleaner;
import clientdata.ClientDataStore;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Guice;
import com.google.inject.Injector;
import config.ClusterConfiguration;
import config.ConfigLoader;
import config.ConfigReader;
import filter.Filter;
import incoming.IncomingMessage;
import key.AttributeName;
import key.CompoundKey;
import messaging.QueryFuture;
import mqtt.message.Qos;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import request.Request;
import response.Recorder;
import response.ResponseStatus;
import retained.RetainedMessage;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules of retained messages, client attributes and the incoming message flow, through their
 * handlers on a ring of two nodes where each key has the other node as its replica.
 */
class RetainedRulesTest {

    /**
     * Also hands the future helpers their delegate.
     */
    private static final Injector INJECTOR = Guice.createInjector(new CoreModule());
    /**
     * Shared by every store and handler, so all see the same loaded config.
     */
    private static final ConfigReader CONFIG_READER = INJECTOR.getInstance(ConfigReader.class);
    private static final ConfigLoader CONFIG_LOADER = INJECTOR.getInstance(ConfigLoader.class);
    /**
     * The QoS stored with each retained message and checked on the replica.
     */
    private static final Qos QOS = Qos.AT_LEAST_ONCE;

    /**
     * The requests sent to replicas, each with the node it went to.
     */
    private final List<Map.Entry<String, Request>> sent = new ArrayList<>();
    /**
     * Two views that differ only in their own node id, so the same key is local to one and remote
     * to the other.
     */
    private final ClusterConfig ring = ring("n1");
    private final ClusterConfig ring2 = ring("n2");

    /**
     * Both node ids are set so keys are split between n1 and n2.
     */
    private static ClusterConfig ring(final String self) {
        final ClusterConfig ring = new ClusterConfig(identity(self));
        ring.setNodeIds(List.of("n1", "n2"));
        return ring;
    }

    private static ClusterConfiguration identity(final String self) {
        return new ClusterConfiguration(CONFIG_READER) {
            @Override
            public String getNodeId() {
                return self;
            }
        };
    }

    /**
     * Sends to replicas are recorded and acknowledged at once.
     */
    private ClusterCommunicationService service() {
        // Ignores the retryable request it is given and completes at once with null, so a replica
        // send counts as acknowledged with no retry.
        final QueryFuture<Void, Request> acknowledged = new QueryFuture<>() {
            @Override
            public ListenableFuture<Void> transform(final RetryableRequest<Void, Request> handler) {
                return Futures.immediateFuture(null);
            }

            @Override
            public ListenableFuture<Void> transform(final RetryableRequest<Void, Request> handler, final Executor executor) {
                return Futures.immediateFuture(null);
            }
        };
        // Any transport call other than openQueue fails the test. args[0] is the request and
        // args[1] the target node.
        return (ClusterCommunicationService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ClusterCommunicationService.class}, (proxy, method, args) -> {
                    assertEquals("openQueue", method.getName());
                    sent.add(Map.entry((String) args[1], (Request) args[0]));
                    return acknowledged;
                });
    }

    /**
     * Ownership is checked on the bare "k"+i with n1's view; the suffix is appended only after a
     * match.
     */
    private String keyOwnedBy(final String node, final String suffix) {
        for (int i = 0; ; i++) {
            if (ring.getOwner("k" + i).equals(node)) {
                return "k" + i + suffix;
            }
        }
    }

    private static List<String> topics(final List<PublishMessage> messages) {
        return messages.stream().map(PublishMessage::getTopic).collect(Collectors.toList());
    }

    @Nested
    class Retained {

        /**
         * The owner store uses n1's view and the replica store n2's; each test object gets its own
         * pair.
         */
        private final RetainedMessageStore owner = new RetainedMessageStore(ring, service(), CONFIG_LOADER, CONFIG_READER);
        private final RetainedMessageStore replica = new RetainedMessageStore(ring2, service(), CONFIG_LOADER, CONFIG_READER);
        private final String here = keyOwnedBy("n1", "/x");

        /**
         * Sends the add to n1's handler as if from n2 and returns its status.
         */
        private ResponseStatus add(final String topic, final long timestamp, final byte[] payload) throws Exception {
            final Recorder answer = new Recorder();
            new RetainedMessageAddHandler(owner, ring, ring, identity("n1"), CONFIG_LOADER)
                    .receive(new RetainedMessageAddRequest(timestamp, topic, new RetainedMessage(payload, QOS)), answer, "n2");
            return answer.status();
        }

        /**
         * Hands each request sent to n2 to n2's replica handlers.
         */
        private void deliverToReplica() throws Exception {
            // Every recorded send must target n2. A replicate-add goes to the add handler and any
            // other request is cast to a replicate-remove.
            for (final Map.Entry<String, Request> send : sent) {
                assertEquals("n2", send.getKey());
                final Recorder answer = new Recorder();
                if (send.getValue() instanceof RetainedMessageReplicateAddRequest) {
                    new RetainedMessageReplicateAddHandler(replica, ring2, ring2, identity("n2"), CONFIG_LOADER)
                            .receive((RetainedMessageReplicateAddRequest) send.getValue(), answer, "n1");
                } else {
                    new RetainedMessageReplicateRemoveHandler(replica, ring2, ring2, identity("n2"), CONFIG_LOADER)
                            .receive((RetainedMessageReplicateRemoveRequest) send.getValue(), answer, "n1");
                }
                assertEquals(ResponseStatus.OK, answer.status());
            }
            // Clearing lets the next assertion see only sends made after this point.
            sent.clear();
        }

        @Test
        void storedOnTheOwnerAndSentToTheReplicaAndAnEmptyPayloadClearsIt() throws Exception {
            // Trace: the message at 100 is stored and replicated with its payload and QoS. One at
            // 50 is older, answered OK but neither stored nor sent. An empty payload at 200 is
            // newer, clears the topic on the owner, and its replicated removal clears the replica.
            assertEquals(ResponseStatus.OK, add(here, 100, new byte[]{1}));
            assertEquals(List.of(here), topics(owner.getAllRetained(here)));
            deliverToReplica();
            final PublishMessage held = replica.getRetained(here, null);
            assertArrayEquals(new byte[]{1}, held.getPayload());
            assertEquals(QOS, held.getQos());

            assertEquals(ResponseStatus.OK, add(here, 50, new byte[]{2}));
            assertArrayEquals(new byte[]{1}, owner.getRetained(here, null).getPayload(), "an older message does not replace it");
            assertEquals(List.of(), sent);

            assertEquals(ResponseStatus.OK, add(here, 200, new byte[0]));
            assertEquals(List.of(), owner.getAllRetained(here));
            deliverToReplica();
            assertNull(replica.getRetained(here, null));
        }

        @Test
        void filtersFindTheMatchingTopics() throws Exception {
            // Built with no node ids set, unlike the ring, and filled directly through putRetained
            // with timestamp 1.
            final RetainedMessageStore single = new RetainedMessageStore(new ClusterConfig(identity("n1")), service(),
                    CONFIG_LOADER, CONFIG_READER);
            // The results below come back sorted by topic, and "#" does not match "$SYS/b".
            for (final String topic : List.of("a/b", "a/c/d", "b/b", "a", "$SYS/b")) {
                single.putRetained(topic, 1, new RetainedMessage(new byte[]{1}, QOS));
            }

            assertEquals(List.of("a/b"), topics(single.getAllRetained("a/+")));
            assertEquals(List.of("a", "a/b", "a/c/d"), topics(single.getAllRetained("a/#")));
            assertEquals(List.of("a/b", "b/b"), topics(single.getAllRetained("+/b")));
            assertEquals(List.of("a", "a/b", "a/c/d", "b/b"), topics(single.getAllRetained("#")));
            // getRetained gives one message, the first match by topic.
            assertEquals("a", single.getRetained("a/#", null).getTopic(), "one message: the first by topic");
            // With a shared group name, "g", no retained message is given.
            assertNull(single.getRetained("a/#", "g"), "a shared subscription gets none");

            final Recorder answer = new Recorder();
            // The filter starts with a wildcard, so n1 answers OK from its own store even though
            // it is called with ring's view.
            new RetainedMessageGetHandler(single, ring, ring, identity("n1"), CONFIG_LOADER)
                    .receive(new RetainedMessageGetRequest("+/b"), answer, "n2");
            assertEquals(ResponseStatus.OK, answer.status());
            assertEquals(List.of("a/b", "b/b"), topics((ImmutableList<PublishMessage>) answer.payload),
                    "a wildcard prefix is answered by every node from what it holds");
        }

        @Test
        void writeOffTheOwnerIsNotResponsible() throws Exception {
            // Trace: the key is owned by n2, so n1 refuses the write, stores nothing and sends
            // nothing to a replica. A get for that key is refused too.
            final String there = keyOwnedBy("n2", "/x");
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, add(there, 100, new byte[]{1}));
            assertEquals(List.of(), owner.getAllRetained("#"));
            assertEquals(List.of(), sent);

            final Recorder answer = new Recorder();
            new RetainedMessageGetHandler(owner, ring, ring, identity("n1"), CONFIG_LOADER)
                    .receive(new RetainedMessageGetRequest(there), answer, "n2");
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, answer.status());
        }
    }

    @Nested
    class Attributes {

        /**
         * The owner is on n1 and the replica on n2, matching the ring views.
         */
        private final ClientDataStore owner = new ClientDataStore(ring, identity("n1"), service(), CONFIG_LOADER);
        private final ClientDataStore replica = new ClientDataStore(ring2, identity("n2"), service(), CONFIG_LOADER);
        /**
         * The attribute name is a key owned by n1, and "colour" is the entry under it.
         */
        private final CompoundKey key = new CompoundKey(new AttributeName(keyOwnedBy("n1", "")), "colour");

        /**
         * Applies a replicated store on n2 as if sent from n1.
         */
        private Recorder replicate(final AttributeReplicateStoreRequest request) {
            final Recorder answer = new Recorder();
            new AttributeReplicateStoreHandler(replica, ring2, ring2, identity("n2"), CONFIG_LOADER).receive(request, answer, "n1");
            return answer;
        }

        @Test
        void storeRetrieveAndDeleteOnTheOwner() throws Exception {
            final Recorder stored = new Recorder();
            new AttributeStoreHandler(owner, ring, ring, identity("n1"), CONFIG_LOADER)
                    .receive(new AttributeStoreRequest(key, new byte[]{7}), stored, "n2");
            assertEquals(ResponseStatus.OK, stored.status());
            assertEquals(1, sent.size());
            assertEquals(ResponseStatus.OK, replicate((AttributeReplicateStoreRequest) sent.get(0).getValue()).status());
            assertArrayEquals(new byte[]{7}, replica.get(key));

            final Recorder retrieved = new Recorder();
            new AttributeRetrieveHandler(owner, ring, ring, identity("n1"), CONFIG_LOADER)
                    .receive(new AttributeRetrieveRequest(key), retrieved, "n2");
            assertEquals(ResponseStatus.OK, retrieved.status());
            assertArrayEquals(new byte[]{7}, (byte[]) retrieved.payload);
            assertEquals(List.of("colour"), List.copyOf(owner.getAll(key.getKey()).keySet()));

            final Recorder deleted = new Recorder();
            new AttributeDeleteHandler(owner, ring, ring, identity("n1"), CONFIG_LOADER)
                    .receive(new AttributeDeleteRequest(key), deleted, "n2");
            assertEquals(ResponseStatus.OK, deleted.status());
            assertNull(owner.get(key));
            assertEquals(2, sent.size());

            final Recorder offOwner = new Recorder();
            new AttributeRetrieveHandler(replica, ring2, ring2, identity("n2"), CONFIG_LOADER)
                    .receive(new AttributeRetrieveRequest(key), offOwner, "n1");
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, offOwner.status());
        }

        @Test
        void replicaKeepsTheNewer() throws Exception {
            // Both requests carry the same clock, so only the timestamps differ.
            final Filter clock = new Filter(ImmutableMap.of("n1", 1L));
            // Trace: the value at 200 is kept over one at 100. A delete at 150 is older and
            // replicated returns false. A delete at 300 returns true and clears it.
            assertEquals(ResponseStatus.OK, replicate(new AttributeReplicateStoreRequest(key, new byte[]{2}, 200, clock)).status());
            assertEquals(ResponseStatus.OK, replicate(new AttributeReplicateStoreRequest(key, new byte[]{1}, 100, clock)).status());
            assertFalse(replica.replicated(key, null, 150), "an older delete is ignored");
            assertArrayEquals(new byte[]{2}, replica.get(key));
            assertTrue(replica.replicated(key, null, 300));
            assertNull(replica.get(key));
        }
    }

    @Nested
    class IncomingFlow {

        /**
         * The cleaner serves as the incoming flow store behind the put and poll handlers.
         */
        private final RetainedCleaner flow = new RetainedCleaner();
        private final String topic = keyOwnedBy("n1", "");

        /**
         * Polls n1's flow for the topic as if asked by n2 and returns the message ids in the order
         * given.
         */
        private List<String> poll() throws Exception {
            final Recorder answer = new Recorder();
            new IncomingMessageFlowPollAllHandler(flow, ring, ring, identity("n1"), CONFIG_LOADER)
                    .receive(new IncomingMessageFlowPollAllRequest(topic), answer, "n2");
            assertEquals(ResponseStatus.OK, answer.status());
            return ((CleanupResult) answer.payload).getMessages().stream().map(IncomingMessage::getId).collect(Collectors.toList());
        }

        @Test
        void putThenPollTakesTheTopicsMessagesInOrder() throws Exception {
            // m1 and m2 go through the put handler on the owned topic; m3 is put straight into the
            // store under another topic and must not be polled.
            final IncomingMessageFlowPutHandler put = new IncomingMessageFlowPutHandler(flow, ring, ring, identity("n1"), CONFIG_LOADER);
            for (final String id : List.of("m1", "m2")) {
                final Recorder answer = new Recorder();
                put.receive(new IncomingMessageFlowPutRequest(new IncomingMessage(id, topic, new byte[]{1})), answer, "n2");
                assertEquals(ResponseStatus.OK, answer.status());
            }
            flow.put(new IncomingMessage("m3", "other", new byte[]{1}));

            assertEquals(List.of("m1", "m2"), poll());
            // A poll takes the messages, so a second poll of the same topic is empty.
            assertEquals(List.of(), poll(), "polled messages are gone");
        }
    }
}
