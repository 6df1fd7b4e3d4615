/*
 * Configures the subscription side of each client in the injector. It binds the client store and
 * the shared-subscription holder, creates the replication service as soon as the injector starts,
 * and maps each subscription request type to the receiver that handles it on this node. Requests
 * fall into direct changes, the replication of those changes to replicas, and reads.
 */
package app.replication;

import app.replication2.ReplicationService;
import app.replication2.ReplicationServiceImpl;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import core.RequestReceiverModule;
import session.AllSubscribersRequest;
import session.ClientSessionSharedSubscriptionGetRequest;
import session.ClientSessionSubscriptionAddReplicationRequest;
import session.ClientSessionSubscriptionAddRequest;
import session.ClientSessionSubscriptionBatchedAddReplicationRequest;
import session.ClientSessionSubscriptionBatchedAddRequest;
import session.ClientSessionSubscriptionBatchedRemoveReplicationRequest;
import session.ClientSessionSubscriptionBatchedRemoveRequest;
import session.ClientSessionSubscriptionGetRequest;
import session.ClientSessionSubscriptionRemoveAllReplicationRequest;
import session.ClientSessionSubscriptionRemoveReplicationRequest;
import session.ClientSessionSubscriptionRemoveRequest;
import session.ClientSessionSubscriptionReplicateAllRequest;
import session.InvalidateSharedSubscriptionCacheRequest;
import store.ClientService;
import store.ClientServiceImpl;
import store.SharedSubscriptions;

/**
 * The subscriptions of each client, held by the owner of its client id and its replicas: the store,
 * the receivers of the requests about them, and the broadcast of the trace recording names, which
 * starts with the node.
 */
public class SubscriptionModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        // ClientService resolves to one ClientServiceImpl instance within the LazySingleton scope.
        bind(ClientService.class).to(ClientServiceImpl.class).in(LazySingleton.class);
        bind(SharedSubscriptions.class).in(LazySingleton.class);
        // Eager, so the replication service is built when the injector is created, not when it is
        // first asked for. ReplicationService links to this binding, so both resolve to the same
        // instance.
        bind(ReplicationServiceImpl.class).asEagerSingleton();
        bind(ReplicationService.class).to(ReplicationServiceImpl.class);

        // Single and batched add and remove requests for a client's subscriptions, handled by the
        // owner of the client id.
        receivers().addBinding(ClientSessionSubscriptionAddRequest.class).to(ClientSessionSubscriptionAddHandler.class);
        receivers().addBinding(ClientSessionSubscriptionRemoveRequest.class).to(ClientSessionSubscriptionRemoveHandler.class);
        receivers().addBinding(ClientSessionSubscriptionBatchedAddRequest.class).to(ClientSessionSubscriptionBatchedAddHandler.class);
        receivers().addBinding(ClientSessionSubscriptionBatchedRemoveRequest.class).to(ClientSessionSubscriptionBatchedRemoveHandler.class);
        // The replica side: each change has its own replication request, plus remove-all and a
        // full replicate-all.
        receivers().addBinding(ClientSessionSubscriptionAddReplicationRequest.class).to(ClientSessionSubscriptionReplicateAddHandler.class);
        receivers().addBinding(ClientSessionSubscriptionRemoveReplicationRequest.class).to(ClientSessionSubscriptionReplicateRemoveHandler.class);
        receivers().addBinding(ClientSessionSubscriptionBatchedAddReplicationRequest.class).to(ClientSessionSubscriptionBatchedReplicateAddHandler.class);
        receivers().addBinding(ClientSessionSubscriptionBatchedRemoveReplicationRequest.class).to(ClientSessionSubscriptionBatchedReplicateRemoveHandler.class);
        receivers().addBinding(ClientSessionSubscriptionRemoveAllReplicationRequest.class).to(ClientSessionSubscriptionReplicateRemoveAllHandler.class);
        receivers().addBinding(ClientSessionSubscriptionReplicateAllRequest.class).to(ReplicateAllHandler.class);
        // Reads: a client's subscriptions, its shared subscriptions, and all subscribers, plus
        // invalidation of the shared-subscription cache.
        receivers().addBinding(ClientSessionSubscriptionGetRequest.class).to(ClientSessionSubscriptionGetHandler.class);
        receivers().addBinding(ClientSessionSharedSubscriptionGetRequest.class).to(SubscriptionsRequestHandler.class);
        receivers().addBinding(AllSubscribersRequest.class).to(AllSubscribersRequestHandler.class);
        receivers().addBinding(InvalidateSharedSubscriptionCacheRequest.class).to(InvalidateSharedCacheHandler.class);
    }
}
