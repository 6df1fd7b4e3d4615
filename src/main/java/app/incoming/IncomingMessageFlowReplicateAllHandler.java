/*
 * Adds every message of the request to the injected cleaner in one putAll call and only then
 * acknowledges. If putAll throws, no acknowledgement is sent. The sender id is not used.
 */
package app.incoming;

import annotation.NotNull2;
import app.request.RequestReceiver;
import cleanup.RetainedCleaner;
import response.ResponseListener;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Takes the incoming messages that another node hands over to this one into their topics' flows.
 */
@Singleton
public class IncomingMessageFlowReplicateAllHandler implements RequestReceiver<IncomingMessageFlowReplicateAllRequest> {

    private final RetainedCleaner flow;

    @Inject
    public IncomingMessageFlowReplicateAllHandler(final RetainedCleaner flow) {
        this.flow = flow;
    }

    @Override
    public void receive(@NotNull2 final IncomingMessageFlowReplicateAllRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        flow.putAll(request.getMessages());
        responseListener.acknowledge();
    }
}
