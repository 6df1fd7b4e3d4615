/*
 * Checks how the subscription store matches topics and when the add handlers refuse a write, with
 * no real cluster behind either. Each store gets a proxy in place of the cluster transport. The
 * proxy records every openQueue call as a (node, request) pair in this test instance's sent list
 * and answers with an already-completed future. Matching uses a ring of n1 alone. Refusals uses a
 * ring of n1 and n2 seen from n1, with one topic owned by each node, so a test can tell which
 * writes stay local, which are refused and which reach the replica.
 */
package app.topictree;

import app.cluster.transport.ClusterCommunicationService;
import app.core.CoreModule;
import app.messages.TopicRemoval;
import app.providers.RetainedMessageStore;
import app.providers.SubscriptionHolder;
import app.providers.TopicUtils;
import app.retry.RetryableRequest;
import app.services.TopicWrapper;
import app.topictree.request.BatchAddResult;
import app.topictree.request.ReplicateBatchAddRequest;
import app.topictree.request.TopicAddRequest;
import app.topictree.request.TopicBatchAddRequest;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Guice;
import com.google.inject.Injector;
import config.ClusterConfiguration;
import config.ConfigLoader;
import config.ConfigReader;
import messaging.QueryFuture;
import mqtt.message.Qos;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import request.Request;
import response.Recorder;
import response.ResponseStatus;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules of the topic tree: which subscriptions match a published topic, and which writes a
 * node refuses because it does not own every topic's prefix.
 */
class TopicTreeRulesTest {

    /**
     * Also hands the future helpers their delegate.
     */
    private static final Injector INJECTOR = Guice.createInjector(new CoreModule());
    /**
     * The reader and loader come from one injector and are passed to every store and handler built
     * here. QOS is the level used wherever a test does not vary it.
     */
    private static final ConfigReader CONFIG_READER = INJECTOR.getInstance(ConfigReader.class);
    private static final ConfigLoader CONFIG_LOADER = INJECTOR.getInstance(ConfigLoader.class);
    private static final Qos QOS = Qos.AT_LEAST_ONCE;

    /**
     * The requests sent to replicas, each with the node it went to.
     */
    private final List<Map.Entry<String, Request>> sent = new ArrayList<>();

    /**
     * Builds a cluster view whose own id is self and whose members are nodes, in the given order;
     * ring("n1", "n1", "n2") is n1 seeing a two-node cluster.
     */
    private static ClusterConfig ring(final String self, final String... nodes) {
        final ClusterConfig ring = new ClusterConfig(identity(self));
        ring.setNodeIds(List.of(nodes));
        return ring;
    }

    /**
     * Only getNodeId is overridden, so every other setting still comes from CONFIG_READER.
     */
    private static ClusterConfiguration identity(final String self) {
        return new ClusterConfiguration(CONFIG_READER) {
            @Override
            public String getNodeId() {
                return self;
            }
        };
    }

    /**
     * A store whose requests to replicas are recorded and acknowledged at once.
     */
    private RetainedMessageStore store(final ClusterConfig ring) {
        // Both transform overloads ignore the retryable handler and return a future already
        // completed with null, so a caller waiting on a replica's answer goes on at once.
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
        // The proxy fails the test on any method other than openQueue. It records args[1] as the
        // target node and args[0] as the request, in call order.
        final ClusterCommunicationService service = (ClusterCommunicationService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ClusterCommunicationService.class}, (proxy, method, args) -> {
                    assertEquals("openQueue", method.getName());
                    sent.add(Map.entry((String) args[1], (Request) args[0]));
                    return acknowledged;
                });
        return new RetainedMessageStore(ring, service, CONFIG_LOADER, CONFIG_READER);
    }

    /**
     * Reduces the holders to a set of client ids, so assertions ignore order and a client matched
     * by two subscriptions counts once.
     */
    private static Set<String> clients(final ImmutableSet<SubscriptionHolder> holders) {
        return holders.stream().map(SubscriptionHolder::getClientId).collect(Collectors.toSet());
    }

    @Nested
    class Matching {

        private final RetainedMessageStore store = store(ring("n1", "n1"));

        /**
         * Splits a "$share/<group>/<filter>" string into its filter and group, so "$share/g/b/#"
         * becomes filter b/# in group g; a plain filter gets a null group.
         */
        private void subscribe(final String clientId, final String subscription) {
            store.addTopics(clientId, ImmutableList.of(new TopicWrapper(TopicUtils.withoutSharedGroup(subscription), QOS,
                    TopicUtils.sharedGroup(subscription))));
        }

        @Test
        void plusMatchesOneLevelAndHashTheLevelAndAllBelow() {
            subscribe("plus", "a/+");
            subscribe("hash", "a/#");
            subscribe("exact", "a/b");
            subscribe("all", "#");
            subscribe("other", "c/b");

            // a/+ takes exactly one level, so it matches a/b and also a/, whose second level is
            // empty, but not a or a/b/c. a/# matches a itself as well as everything below it.
            assertEquals(Set.of("plus", "hash", "exact", "all"), clients(store.getTopicSubscribers("a/b", null)));
            assertEquals(Set.of("hash", "all"), clients(store.getTopicSubscribers("a/b/c", null)));
            assertEquals(Set.of("hash", "all"), clients(store.getTopicSubscribers("a", null)));
            assertEquals(Set.of("plus", "hash", "all"), clients(store.getTopicSubscribers("a/", null)));
            assertEquals(Set.of(), clients(store.getTopicSubscribers("$SYS/a/b", null)), "wildcards do not reach $ topics");
        }

        @Test
        void sharedSubscriptionIsItsFilterInItsGroupApartFromTheOthers() {
            assertEquals("b/#", TopicUtils.withoutSharedGroup("$share/g/b/#"));
            assertEquals("g", TopicUtils.sharedGroup("$share/g/b/#"));
            assertNull(TopicUtils.sharedGroup("b/#"));
            // A share with an empty filter after the group, as in $share/g/, throws
            // IllegalArgumentException instead of yielding a subscription.
            assertThrows(IllegalArgumentException.class, () -> TopicUtils.sharedGroup("$share/g/"));

            // Client both holds filter b/# twice, once in group g and once unshared, and the store
            // keeps these as two subscriptions under one holder.
            subscribe("shared", "$share/g/b/#");
            subscribe("both", "$share/g/b/#");
            subscribe("both", "b/#");

            assertEquals(Set.of("shared", "both"), clients(store.getTopicSubscribers("b/x", null)), "a null group finds every subscriber");
            // A named group selects only subscriptions in that group. Group g finds both clients
            // through their shared subscription, while group h finds none, although both also has
            // an unshared b/#.
            assertEquals(Set.of("shared", "both"), clients(store.getTopicSubscribers("b/x", "g")));
            assertEquals(Set.of(), clients(store.getTopicSubscribers("b/x", "h")));
            assertEquals(Set.of(new TopicWrapper("b/#", QOS, "g"), new TopicWrapper("b/#", QOS, null)),
                    store.getSubscription("both", "b/#").getSubscriptions());
        }

        @Test
        void exactFilterLookupAndRemoveOfOneSubscription() throws Exception {
            // addTopics yields one boolean per topic, true when the subscription is new. Unshared
            // a/+ and a/+ in group g are distinct, so both are true.
            assertEquals(ImmutableList.of(true, true), store.addTopics("c", ImmutableList.of(
                    new TopicWrapper("a/+", QOS, null), new TopicWrapper("a/+", QOS, "g"))).get());
            // The same filter and group again yields false, and the QoS becomes EXACTLY_ONCE, as
            // the getSubscriptions check below shows.
            assertEquals(ImmutableList.of(false), store.addTopics("c", ImmutableList.of(
                    new TopicWrapper("a/+", Qos.EXACTLY_ONCE, null))).get(), "a second subscription replaces the first");
            subscribe("d", "a/b");

            // getSubscribers looks up the filter string exactly, so d's a/b is not returned for
            // a/+.
            assertEquals(Set.of("c"), clients(store.getSubscribers("a/+", null)));
            assertEquals(Set.of(new TopicWrapper("a/+", Qos.EXACTLY_ONCE, null), new TopicWrapper("a/+", QOS, "g")),
                    store.getSubscribers("a/+", null).iterator().next().getSubscriptions());

            // A removal names both filter and group, so removing a/+ with a null group leaves the
            // one in group g.
            store.removeTopics("c", ImmutableList.of(new TopicRemoval("a/+", null))).get();
            assertEquals(Set.of(new TopicWrapper("a/+", QOS, "g")), store.getSubscription("c", "a/+").getSubscriptions(),
                    "the shared one stays");
            store.removeTopics("c", ImmutableList.of(new TopicRemoval("a/+", "g"))).get();
            // With both removed, getSubscription still returns a holder, now with an empty set,
            // and d's a/b still matches topic a/b.
            assertEquals(Set.of(), store.getSubscription("c", "a/+").getSubscriptions());
            assertEquals(Set.of("d"), clients(store.getTopicSubscribers("a/b", null)));
        }
    }

    @Nested
    class Refusals {

        /**
         * n1 is the local node, and n2 is the only other member and the one the accepted batch is
         * sent to.
         */
        private final ClusterConfig ring = ring("n1", "n1", "n2");
        private final RetainedMessageStore store = store(ring);
        private final String here = topicOwnedBy("n1");
        private final String there = topicOwnedBy("n2");

        /**
         * Tries t0, t1, t2 and so on, and returns the first tN that the ring assigns to node with
         * a level /x added. If t3 is the first owned by n2, the result is t3/x.
         */
        private String topicOwnedBy(final String node) {
            for (int i = 0; ; i++) {
                if (ring.getOwner("t" + i).equals(node)) {
                    return "t" + i + "/x";
                }
            }
        }

        private TopicBatchAddHandler batchAdd() {
            return new TopicBatchAddHandler(store, ring, ring, identity("n1"), CONFIG_LOADER, CONFIG_READER);
        }

        @Test
        void writeOffTheOwnerIsNotResponsible() throws Exception {
            final Recorder answer = new Recorder();
            // A single add arrives from n2 for a topic n2 owns. The handler answers
            // NOT_RESPONSIBLE, stores nothing and sends nothing to a replica.
            new TopicAddHandler(store, ring, ring, identity("n1"), CONFIG_LOADER)
                    .receive(new TopicAddRequest("c", there, QOS, null, TopicUtils.firstSegments(there, 1)), answer, "n2");

            assertEquals(ResponseStatus.NOT_RESPONSIBLE, answer.status());
            assertEquals(Set.of(), store.getSubscription("c", there).getSubscriptions());
            assertEquals(List.of(), sent);
        }

        @Test
        void oneTopicOfAnotherOwnerRefusesTheWholeBatch() throws Exception {
            final Recorder answer = new Recorder();
            // One owned topic and one foreign topic: the refusal covers the whole batch, so even
            // the owned topic is not stored.
            batchAdd().receive(new TopicBatchAddRequest("c", ImmutableList.of(new TopicWrapper(here, QOS, null),
                    new TopicWrapper(there, QOS, null))), answer, "n2");

            assertEquals(ResponseStatus.NOT_RESPONSIBLE, answer.status());
            assertEquals(Set.of(), clients(store.getSubscribers(here, null)));
            assertEquals(List.of(), sent);
        }

        @Test
        void batchOfOwnedTopicsIsAddedAndSentToTheReplica() throws Exception {
            final Recorder answer = new Recorder();
            final ImmutableList<TopicWrapper> topics = ImmutableList.of(new TopicWrapper(here, QOS, null));
            // A batch of owned topics only is accepted, reported as one new subscription, stored
            // locally and sent once to n2 as a replicate request carrying the same topic list.
            batchAdd().receive(new TopicBatchAddRequest("c", topics), answer, "n2");

            assertEquals(ResponseStatus.OK, answer.status());
            assertEquals(ImmutableList.of(true), ((BatchAddResult) answer.payload).getNewSubscriptions());
            assertEquals(Set.of("c"), clients(store.getSubscribers(here, null)));
            assertEquals(1, sent.size());
            assertEquals("n2", sent.get(0).getKey());
            assertEquals(topics, ((ReplicateBatchAddRequest) sent.get(0).getValue()).getTopics());
        }
    }
}
