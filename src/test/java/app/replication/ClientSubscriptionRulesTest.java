/*
 * Checks how node A of a two-node cluster, A and B, treats one client's subscriptions when B owns
 * the client id and A holds its replica. The real handlers run on a fresh store per test, with a
 * cluster transport that does nothing and no client connected. The owner-side handlers refuse
 * every change. The replica keeps whichever change carries the later timestamp and clock,
 * including a remove-all. A replicate-all keeps the timestamp of its records, so a later older
 * removal cannot drop them. Each test reads the result back through the get handler.
 */
package app.replication;

import app.cluster.transport.ClusterCommunicationService;
import app.core.CoreModule;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Guice;
import com.hivemq.configuration.entity.cluster.ClusterEntity;
import config.ClusterConfiguration;
import config.ConfigLoader;
import config.ConfigReader;
import filter.Filter;
import io.netty.channel.Channel;
import limit.LimitProvider;
import mqtt.message.Qos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import response.Recorder;
import response.ResponseStatus;
import session.ClientSessionSubscriptionAddReplicationRequest;
import session.ClientSessionSubscriptionAddRequest;
import session.ClientSessionSubscriptionBatchedAddReplicationRequest;
import session.ClientSessionSubscriptionBatchedAddRequest;
import session.ClientSessionSubscriptionBatchedRemoveRequest;
import session.ClientSessionSubscriptionGetRequest;
import session.ClientSessionSubscriptionRemoveAllReplicationRequest;
import session.ClientSessionSubscriptionRemoveReplicationRequest;
import session.ClientSessionSubscriptionRemoveRequest;
import session.ClientSessionSubscriptionReplicateAllRequest;
import session.ClientSessionSubscriptionReplicationRequest;
import store.ClientService;
import store.ClientServiceImpl;
import subscription.SubscriptionGetResult;
import topic.Account;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The rules of each client's own subscriptions, through the real handlers and store of node A in a
 * cluster of nodes A and B that is not started: only the owner of the client id changes them, a
 * replica keeps the newer of two changes, and a replicate-all keeps the vector clock and timestamp
 * of its records.
 */
class ClientSubscriptionRulesTest {

    /**
     * Two accounts that differ in topic and QoS, so a set of subscriptions shows which one
     * survived.
     */
    private static final Account A_B = new Account("a/b", Qos.AT_LEAST_ONCE);
    private static final Account SHARED = new Account("$share/g/b/#", Qos.EXACTLY_ONCE);

    private static ClusterConfig clusterConfig;
    private static ClusterConfiguration nodeA;
    private static ConfigLoader configLoader;
    private static ClusterCommunicationService communicationService;
    private static LimitProvider noChannels;

    @BeforeAll
    static void clusterOfTwo() {
        // Only the module setup is wanted; the injector itself is dropped.
        Guice.createInjector(new CoreModule());
        // Fixes the local node id to "A", so ownership checks in every handler are made from A's
        // side.
        nodeA = new ClusterConfiguration(new ConfigReader()) {
            @Override
            public String getNodeId() {
                return "A";
            }
        };
        clusterConfig = new ClusterConfig(nodeA);
        // With both ids listed, getOwner spreads client ids over A and B, which clientOfB relies
        // on.
        clusterConfig.setNodeIds(List.of("A", "B"));
        configLoader = new ConfigLoader(new ConfigReader(), new ClusterEntity());
        // Every transport call returns null and sends nothing, so a handler that tries to forward
        // or replicate has no effect on the test.
        communicationService = (ClusterCommunicationService) Proxy.newProxyInstance(ClusterCommunicationService.class.getClassLoader(),
                new Class<?>[]{ClusterCommunicationService.class}, (proxy, method, args) -> null);
        // No client has a channel or is connected, so the replica handlers see only stored state.
        noChannels = new LimitProvider() {
            @Override
            public Channel getChannel(final String clientId) {
                return null;
            }

            @Override
            public boolean isConnected(final String clientId) {
                return false;
            }

            @Override
            public Set<Map.Entry<String, Channel>> getChannels() {
                return Set.of();
            }
        };
    }

    /**
     * @return a client id that node B owns, so that node A holds its replica.
     */
    private static String clientOfB() {
        // Tries "client0", "client1" and so on until one is owned by B; the loop has no other
        // exit.
        for (int i = 0; ; i++) {
            if (clusterConfig.getOwner("client" + i).equals("B")) {
                return "client" + i;
            }
        }
    }

    private static ClientService store() {
        // A new store for each test, so records from one test never reach another.
        return new ClientServiceImpl(clusterConfig, nodeA, communicationService, configLoader);
    }

    /**
     * A vector clock with the single entry B to counter; tests pass the same number as the
     * timestamp, so a higher value is newer on both counts.
     */
    private static Filter clock(final long counter) {
        return new Filter(ImmutableMap.of("B", counter));
    }

    private static ClientSessionSubscriptionReplicateAddHandler replicateAdd(final ClientService store) {
        return new ClientSessionSubscriptionReplicateAddHandler(store, clusterConfig, clusterConfig, nodeA, configLoader, noChannels, communicationService);
    }

    private static ClientSessionSubscriptionReplicateRemoveHandler replicateRemove(final ClientService store) {
        return new ClientSessionSubscriptionReplicateRemoveHandler(store, clusterConfig, clusterConfig, nodeA, configLoader, noChannels, communicationService);
    }

    /**
     * Reads through the handler as B would, and fails the test unless the answer is OK.
     */
    private static ImmutableSet<Account> held(final ClientService store, final String clientId) throws Exception {
        final Recorder recorder = new Recorder();
        new ClientSessionSubscriptionGetHandler(store, clusterConfig, clusterConfig, nodeA, configLoader, noChannels, communicationService)
                .receive(new ClientSessionSubscriptionGetRequest(clientId), recorder, "B");
        assertEquals(ResponseStatus.OK, recorder.status());
        return ((SubscriptionGetResult) recorder.payload).getSubscriptions();
    }

    @Nested
    class OwnerSide {

        /**
         * A owns none of B's clients, so adding, removing and their batched forms all answer
         * NOT_RESPONSIBLE and leave the store empty.
         */
        @Test
        void changesOffTheOwnerAreRefused() throws Exception {
            final ClientService store = store();
            final String clientId = clientOfB();
            final Recorder add = new Recorder();
            new ClientSessionSubscriptionAddHandler(store, clusterConfig, clusterConfig, nodeA, configLoader)
                    .receive(new ClientSessionSubscriptionAddRequest(1, clientId, A_B), add, "B");
            final Recorder remove = new Recorder();
            new ClientSessionSubscriptionRemoveHandler(store, clusterConfig, clusterConfig, nodeA, configLoader)
                    .receive(new ClientSessionSubscriptionRemoveRequest(1, clientId, "a/b"), remove, "B");
            final Recorder batchedAdd = new Recorder();
            new ClientSessionSubscriptionBatchedAddHandler(store, clusterConfig, clusterConfig, nodeA, configLoader)
                    .receive(new ClientSessionSubscriptionBatchedAddRequest(1, clientId, ImmutableSet.of(A_B, SHARED)), batchedAdd, "B");
            final Recorder batchedRemove = new Recorder();
            new ClientSessionSubscriptionBatchedRemoveHandler(store, clusterConfig, clusterConfig, nodeA, configLoader)
                    .receive(new ClientSessionSubscriptionBatchedRemoveRequest(1, clientId, ImmutableSet.of("a/b")), batchedRemove, "B");

            assertEquals(ResponseStatus.NOT_RESPONSIBLE, add.status());
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, remove.status());
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, batchedAdd.status());
            assertEquals(ResponseStatus.NOT_RESPONSIBLE, batchedRemove.status());
            assertEquals(ImmutableSet.of(), held(store, clientId));
        }
    }

    @Nested
    class ReplicaSide {

        /**
         * Trace: an add at 20 stores A_B; a remove at 10 is older, answered OK but ignored; an add
         * at 15 with AT_MOST_ONCE is also older, so the set still equals {A_B}. A remove at 30
         * then beats the later-arriving add at 25, leaving nothing.
         */
        @Test
        void olderChangesDoNotOverwriteNewerOnes() throws Exception {
            final ClientService store = store();
            final String clientId = clientOfB();
            final ClientSessionSubscriptionReplicateAddHandler add = replicateAdd(store);
            final ClientSessionSubscriptionReplicateRemoveHandler remove = replicateRemove(store);

            final Recorder added = new Recorder();
            add.receive(new ClientSessionSubscriptionAddReplicationRequest(20, clock(20), clientId, A_B), added, "B");
            assertEquals(ResponseStatus.OK, added.status());
            final Recorder olderRemove = new Recorder();
            // An older change still answers OK; it is simply not applied.
            remove.receive(new ClientSessionSubscriptionRemoveReplicationRequest(10, clock(10), clientId, A_B), olderRemove, "B");
            assertEquals(ResponseStatus.OK, olderRemove.status());
            add.receive(new ClientSessionSubscriptionAddReplicationRequest(15, clock(15), clientId, new Account("a/b", Qos.AT_MOST_ONCE)),
                    new Recorder(), "B");
            assertEquals(ImmutableSet.of(A_B), held(store, clientId));

            remove.receive(new ClientSessionSubscriptionRemoveReplicationRequest(30, clock(30), clientId, A_B), new Recorder(), "B");
            add.receive(new ClientSessionSubscriptionAddReplicationRequest(25, clock(25), clientId, A_B), new Recorder(), "B");
            assertEquals(ImmutableSet.of(), held(store, clientId));
        }

        /**
         * Trace: a batched add of SHARED at 50 is newer than the remove-all at 40 and survives it;
         * A_B added at 35 is older than that remove-all and is dropped.
         */
        @Test
        void removalOfAllKeepsNewerSubscriptionsOnly() throws Exception {
            final ClientService store = store();
            final String clientId = clientOfB();
            final ClientSessionSubscriptionBatchedReplicateAddHandler add =
                    new ClientSessionSubscriptionBatchedReplicateAddHandler(store, clusterConfig, clusterConfig, nodeA, configLoader, noChannels, communicationService);

            add.receive(new ClientSessionSubscriptionBatchedAddReplicationRequest(50, clock(50), clientId, ImmutableSet.of(SHARED)), new Recorder(), "B");
            final Recorder removeAll = new Recorder();
            new ClientSessionSubscriptionReplicateRemoveAllHandler(store, clusterConfig, clusterConfig, nodeA, configLoader, noChannels, communicationService)
                    .receive(new ClientSessionSubscriptionRemoveAllReplicationRequest(40, clock(40), clientId), removeAll, "B");
            assertEquals(ResponseStatus.OK, removeAll.status());
            add.receive(new ClientSessionSubscriptionBatchedAddReplicationRequest(35, clock(35), clientId, ImmutableSet.of(A_B)), new Recorder(), "B");

            assertEquals(ImmutableSet.of(SHARED), held(store, clientId));
        }
    }

    @Nested
    class ReplicateAll {

        /**
         * Trace: A_B is removed at 30. A replicate-all then brings A_B and SHARED at 20; only
         * SHARED is kept, since the removal is newer. A removal of SHARED at 10 is older than the
         * record's 20 and is ignored, which holds only if the record kept timestamp and clock 20.
         */
        @Test
        void recordsKeepTheirVectorClockAndTimestamp() throws Exception {
            final ClientService store = store();
            final String clientId = clientOfB();
            replicateRemove(store).receive(new ClientSessionSubscriptionRemoveReplicationRequest(30, clock(30), clientId, A_B), new Recorder(), "B");

            final Recorder all = new Recorder();
            // The direct executor runs the replicate-all on the calling thread, so its effect is
            // in the store before the status is checked.
            new ReplicateAllHandler(store, MoreExecutors.newDirectExecutorService()).receive(new ClientSessionSubscriptionReplicateAllRequest(
                    ImmutableSet.of(new ClientSessionSubscriptionReplicationRequest(20, clock(20), clientId, ImmutableSet.of(A_B, SHARED)))), all, "B");
            assertEquals(ResponseStatus.OK, all.status());
            assertEquals(ImmutableSet.of(SHARED), held(store, clientId));

            replicateRemove(store).receive(new ClientSessionSubscriptionRemoveReplicationRequest(10, clock(10), clientId, SHARED), new Recorder(), "B");
            assertEquals(ImmutableSet.of(SHARED), held(store, clientId));
        }
    }
}
