/*
 * Registers a receiver for each of the five trace request types exchanged between nodes, so an
 * incoming request of one of these classes is routed to the handler bound to it.
 */
package trace;

import core.RequestReceiverModule;

/**
 * The receivers of the trace-recording requests between nodes.
 */
public class TraceModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        receivers().addBinding(TraceListFilesRequest.class).to(TraceListFilesHandler.class);
        receivers().addBinding(TraceChunkGetRequest.class).to(TraceChunkGetHandler.class);
        receivers().addBinding(TraceChunkCleanUpRequest.class).to(TraceChunkCleanUpHandler.class);
        receivers().addBinding(TraceDeleteRequest.class).to(TraceDeleteHandler.class);
        receivers().addBinding(TraceBroadcastRequest.class).to(TraceBroadcastHandler.class);
    }
}
