/*
 * Binds four request classes to receivers that each produce one kind of response: an ok session
 * that names the node that received it, NOT_RESPONSIBLE, DENIED, or an answer that comes only on a
 * repeated request. Tests install this module to exercise how senders handle each status, retry
 * and silence.
 */
package app.cluster.transport;

import app.request.RequestReceiver;
import client.model.ClientSession;
import client.request.ClientDataRequest;
import client.request.ClientSessionGetRequest;
import config.ClusterConfiguration;
import core.RequestReceiverModule;
import response.ResponseListener;
import response.ResponseStatus;
import trace.TraceChunkGetRequest;
import trace.TraceListFilesRequest;

import javax.inject.Inject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receivers that tests register for request classes the codec knows and nothing else receives yet.
 */
final class TestReceivers extends RequestReceiverModule {

    @Override
    protected void configure() {
        // Each request class gets exactly one receiver, and all four behave differently.
        receivers().addBinding(ClientDataRequest.class).to(WhoReceiver.class);
        receivers().addBinding(ClientSessionGetRequest.class).to(NotResponsibleReceiver.class);
        receivers().addBinding(TraceListFilesRequest.class).to(DeniedReceiver.class);
        receivers().addBinding(TraceChunkGetRequest.class).to(LateReceiver.class);
    }

    /**
     * Answers a session whose id names the receiver, the client and the sender.
     */
    static final class WhoReceiver implements RequestReceiver<ClientDataRequest> {
        private final String nodeId;

        @Inject
        WhoReceiver(final ClusterConfiguration clusterConfiguration) {
            this.nodeId = clusterConfiguration.getNodeId();
        }

        @Override
        public void receive(final ClientDataRequest request, final ResponseListener responseListener, final String senderId) {
            // The session id has the form receiver/client/sender, for example "b/client1/a" when
            // node a asks b about client1, so one string shows where the request went and who sent
            // it. The remaining fields are fixed values.
            responseListener.respondOk(new ClientSession(nodeId + "/" + request.getClientId() + "/" + senderId, true, nodeId, 0, 0, 0, null, null));
        }
    }

    static final class NotResponsibleReceiver implements RequestReceiver<ClientSessionGetRequest> {
        @Override
        public void receive(final ClientSessionGetRequest request, final ResponseListener responseListener, final String senderId) {
            // No payload travels with the status.
            responseListener.respond(ResponseStatus.NOT_RESPONSIBLE, null);
        }
    }

    static final class DeniedReceiver implements RequestReceiver<TraceListFilesRequest> {
        @Override
        public void receive(final TraceListFilesRequest request, final ResponseListener responseListener, final String senderId) {
            responseListener.respond(ResponseStatus.DENIED);
        }
    }

    /**
     * Answers the chunk id from its second request on; to the first it stays silent for index 0
     * and is BUSY for any other index.
     */
    static final class LateReceiver implements RequestReceiver<TraceChunkGetRequest> {
        /**
         * One counter per chunk id, shared by all senders. ConcurrentHashMap and AtomicInteger
         * keep the counts right when requests arrive on several threads.
         */
        final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

        @Override
        public void receive(final TraceChunkGetRequest request, final ResponseListener responseListener, final String senderId) {
            // For a chunk's first request the count becomes 1: with index 0 there is no response
            // at all, and with index 3 the answer is BUSY. The second request for the same chunk
            // id counts 2 and gets the chunk id back.
            if (calls.computeIfAbsent(request.getChunkId(), id -> new AtomicInteger()).incrementAndGet() > 1) {
                responseListener.respondOk(request.getChunkId());
            } else if (request.getIndex() != 0) {
                responseListener.respond(ResponseStatus.BUSY);
            }
        }
    }
}
