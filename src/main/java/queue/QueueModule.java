/*
 * Wires the client-queue services and the queue request receivers into a Guice injector. In
 * configure, three concrete classes are each made a lazy singleton and then exposed under one or
 * two interfaces, so every interface lookup reaches the same shared instance. The rest of
 * configure registers, under each queue request class, the receiver class that handles it. The raw
 * helper lets classes whose declared type does not match the receiver binding's value type still
 * be registered.
 */
package queue;

import app.request2.InflightMessagesRequest;
import app.request2.NewMessagesRequest;
import app.request2.PublishAvailableRequest;
import app.request2.QueueAddReplicationRequest;
import app.request2.QueueAddRequest;
import app.request2.QueueBatchedAddReplicationRequest;
import app.request2.QueueBatchedAddRequest;
import app.request2.QueueClearReplicationRequest;
import app.request2.QueueInFlightMarkerRemoveRequest;
import app.request2.QueuePubrelReplicationRequest;
import app.request2.QueuePubrelRequest;
import app.request2.QueueReadNewReplicationRequest;
import app.request2.QueueRemoveAllQos0MessageReplicationRequest;
import app.request2.QueueRemoveInFlightMarkerReplicationRequest;
import app.request2.QueueRemoveReplicationRequest;
import app.request2.QueueRemoveRequest;
import app.request2.QueueReplicateAllRequest;
import app.request2.QueueSharedRemoveReplicationRequest;
import app.request2.QueueSharedRemoveRequest;
import app.request2.SharedMessagesRequest;
import app.request2.SharedPublishAvailableRequest;
import app.request.RequestReceiver;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import core.RequestReceiverModule;
import forwarding.BatchPublishHandler;
import forwarding.BindQueueHandler;
import forwarding.ClientListForwarder;
import forwarding.ClientListWithVersionForwarder;
import forwarding.ClientMessageForwarder;
import forwarding.ClientQueuePutHandler;
import forwarding.ClientRemovalForwarder;
import forwarding.DeclareQueueHandler;
import forwarding.DeleteQueueHandler;
import forwarding.ExtendedSubscriptionForwarder;
import forwarding.ExtendedSubscriptionListForwarder;
import forwarding.FetchMessagesHandler;
import forwarding.PublishAvailableHandler;
import forwarding.PublishHandler;
import forwarding.SessionRemovalForwarder;
import forwarding.SharedPublishAvailableReceiver;
import forwarding.SubscribeHandler;
import forwarding.SubscriptionForwarder;
import forwarding.SubscriptionListForwarder;
import forwarding.UnbindQueueHandler;
import forwarding.UnsubscribeHandler;
import ids.MessageIdPool;
import replication.ReplicationService;
import sequence.IdGenerator;

/**
 * The client queues: the store that the owner of a queue id and its replicas hold, the delivery of
 * queued messages to the client's channel, the node's message ids, and the receivers of the queue
 * requests.
 */
public class QueueModule extends RequestReceiverModule {

    /**
     * Guice calls this once while building the injector, and every binding here is then fixed for
     * that injector's lifetime.
     */
    @Override
    protected void configure() {
        // Scoping the concrete class first matters: the two linked bindings below resolve through
        // it, so the dispatcher and the replication service are one instance. Without this scope
        // each lookup would construct a fresh reader.
        bind(ClientSubscriptionReader.class).in(LazySingleton.class);
        bind(ClientMessageDispatcher.class).to(ClientSubscriptionReader.class);
        bind(ReplicationService.class).to(ClientSubscriptionReader.class);
        // As with the reader, the handler binding below depends on this scope to share one
        // QueueService.
        bind(QueueService.class).in(LazySingleton.class);
        bind(MessageQueueHandler.class).to(QueueService.class);
        // IdGenerator users then draw from the same pool as direct MessageIdPool users.
        bind(MessageIdPool.class).in(LazySingleton.class);
        bind(IdGenerator.class).to(MessageIdPool.class);

        // Each addBinding is keyed by the request class, so a request class may appear only once
        // here. A second entry for the same class would clash with this one.
        receivers().addBinding(QueueAddRequest.class).to(SubscriptionForwarder.class);
        receivers().addBinding(QueueBatchedAddRequest.class).to(SubscriptionListForwarder.class);
        receivers().addBinding(InflightMessagesRequest.class).to(ClientListForwarder.class);
        receivers().addBinding(NewMessagesRequest.class).to(ClientListWithVersionForwarder.class);
        // Targets wrapped in raw have a declared type that the binding's value type does not
        // accept directly. The others are passed as they are.
        receivers().addBinding(SharedMessagesRequest.class).to(raw(FetchMessagesHandler.class));
        receivers().addBinding(QueueRemoveRequest.class).to(raw(DeclareQueueHandler.class));
        receivers().addBinding(QueueSharedRemoveRequest.class).to(raw(DeleteQueueHandler.class));
        receivers().addBinding(QueuePubrelRequest.class).to(SessionRemovalForwarder.class);
        receivers().addBinding(QueueInFlightMarkerRemoveRequest.class).to(ClientRemovalForwarder.class);
        receivers().addBinding(QueueAddReplicationRequest.class).to(ExtendedSubscriptionForwarder.class);
        receivers().addBinding(QueueBatchedAddReplicationRequest.class).to(ExtendedSubscriptionListForwarder.class);
        receivers().addBinding(QueueClearReplicationRequest.class).to(ClientMessageForwarder.class);
        receivers().addBinding(QueueReadNewReplicationRequest.class).to(raw(BatchPublishHandler.class));
        receivers().addBinding(QueueRemoveReplicationRequest.class).to(raw(BindQueueHandler.class));
        receivers().addBinding(QueuePubrelReplicationRequest.class).to(raw(PublishHandler.class));
        receivers().addBinding(QueueRemoveAllQos0MessageReplicationRequest.class).to(raw(SubscribeHandler.class));
        receivers().addBinding(QueueSharedRemoveReplicationRequest.class).to(raw(UnbindQueueHandler.class));
        receivers().addBinding(QueueRemoveInFlightMarkerReplicationRequest.class).to(raw(UnsubscribeHandler.class));
        receivers().addBinding(QueueReplicateAllRequest.class).to(ClientQueuePutHandler.class);
        receivers().addBinding(PublishAvailableRequest.class).to(PublishAvailableHandler.class);
        receivers().addBinding(SharedPublishAvailableRequest.class).to(SharedPublishAvailableReceiver.class);
    }

    /**
     * The class of a handler that extends a request handler base class without its type arguments.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends RequestReceiver<?>> raw(final Class<?> handler) {
        // The cast is unchecked and erased, so nothing here verifies that the class implements
        // RequestReceiver. Only such classes may be passed in.
        return (Class<? extends RequestReceiver<?>>) handler;
    }
}
