/*
 * Registers with the injector the classes for retained messages, client attributes and the
 * incoming message flow. It binds three classes directly, then maps 18 request classes to the
 * handlers that receive them: seven for retained messages, eight for attributes and three for the
 * incoming flow. Each addBinding call pairs one request type with exactly one handler class.
 * Supporting a new request type here therefore takes one more line naming both classes.
 */
package app.retained;

import app.incoming.IncomingMessageFlowPollAllHandler;
import app.incoming.IncomingMessageFlowPollAllRequest;
import app.incoming.IncomingMessageFlowPutHandler;
import app.incoming.IncomingMessageFlowPutRequest;
import app.incoming.IncomingMessageFlowReplicateAllHandler;
import app.incoming.IncomingMessageFlowReplicateAllRequest;
import attribute.AttributeDeleteHandler;
import attribute.AttributeDeleteRequest;
import attribute.AttributeReplicateDeleteHandler;
import attribute.AttributeReplicateDeleteRequest;
import attribute.AttributeReplicateStoreHandler;
import attribute.AttributeReplicateStoreRequest;
import attribute.AttributeReplicationBatchedHandler;
import attribute.AttributeReplicationBatchedRequest;
import attribute.AttributeRetrieveAttributeHandler;
import attribute.AttributeRetrieveAttributeRequest;
import attribute.AttributeRetrieveHandler;
import attribute.AttributeRetrieveRequest;
import attribute.AttributeStoreHandler;
import attribute.AttributeStoreIfNewerHandler;
import attribute.AttributeStoreIfNewerRequest;
import attribute.AttributeStoreRequest;
import cleanup.RetainedCleaner;
import clientdata.ClientDataStore;
import core.RequestReceiverModule;
import persistence.retained.RetainedMessagesLoader;

/**
 * Retained messages, client attributes and the incoming message flow: the receivers of the requests
 * about them, and the stores of the attributes and of the incoming flow. The retained messages are
 * held by the topic tree's store, which its own module binds. Also the handover of the data of every
 * store when the nodes of the cluster change.
 */
public class RetainedModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        // bind with no target registers the class itself, so these three classes can be injected
        // where they are needed.
        bind(ClientDataStore.class);
        bind(RetainedCleaner.class);
        bind(RetainedMessagesLoader.class);

        // Retained-message requests. Add, remove and get are served by the owner of a topic's
        // prefix. ReplicateAdd and ReplicateRemove arrive on replicas and are checked with replica
        // ownership instead.
        receivers().addBinding(RetainedMessageAddRequest.class).to(RetainedMessageAddHandler.class);
        receivers().addBinding(RetainedMessageRemoveRequest.class).to(RetainedMessageRemoveHandler.class);
        receivers().addBinding(RetainedMessageGetRequest.class).to(RetainedMessageGetHandler.class);
        receivers().addBinding(RetainedMessageReplicateAddRequest.class).to(RetainedMessageReplicateAddHandler.class);
        receivers().addBinding(RetainedMessageReplicateRemoveRequest.class).to(RetainedMessageReplicateRemoveHandler.class);
        // Clear and PutAll complete the retained set; their handlers belong to this package.
        receivers().addBinding(RetainedMessageClearRequest.class).to(RetainedMessageClearHandler.class);
        receivers().addBinding(RetainedMessagePutAllRequest.class).to(RetainedMessagePutAllHandler.class);

        // Attribute requests, split the same way into owner-side store, retrieve and delete, and
        // replica-side replicate and batched replication.
        receivers().addBinding(AttributeStoreRequest.class).to(AttributeStoreHandler.class);
        receivers().addBinding(AttributeStoreIfNewerRequest.class).to(AttributeStoreIfNewerHandler.class);
        receivers().addBinding(AttributeRetrieveRequest.class).to(AttributeRetrieveHandler.class);
        receivers().addBinding(AttributeRetrieveAttributeRequest.class).to(AttributeRetrieveAttributeHandler.class);
        receivers().addBinding(AttributeDeleteRequest.class).to(AttributeDeleteHandler.class);
        receivers().addBinding(AttributeReplicateStoreRequest.class).to(AttributeReplicateStoreHandler.class);
        receivers().addBinding(AttributeReplicateDeleteRequest.class).to(AttributeReplicateDeleteHandler.class);
        receivers().addBinding(AttributeReplicationBatchedRequest.class).to(AttributeReplicationBatchedHandler.class);

        // The incoming message flow has a put, a poll of all entries, and a replication of all
        // entries.
        receivers().addBinding(IncomingMessageFlowPutRequest.class).to(IncomingMessageFlowPutHandler.class);
        receivers().addBinding(IncomingMessageFlowPollAllRequest.class).to(IncomingMessageFlowPollAllHandler.class);
        receivers().addBinding(IncomingMessageFlowReplicateAllRequest.class).to(IncomingMessageFlowReplicateAllHandler.class);
    }
}
