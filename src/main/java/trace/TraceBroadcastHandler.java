/*
 * Adds the trace items that a request carries to the node registry, then answers OK with no
 * payload, whichever node sent it.
 */
package trace;

import annotation.NotNull2;
import app.request.RequestReceiver;
import registry.NodeRegistry;
import response.ResponseListener;

import javax.inject.Inject;

/**
 * Records the trace items that another node relays in this node's registry.
 */
public class TraceBroadcastHandler implements RequestReceiver<TraceBroadcastRequest> {

    private final NodeRegistry registry;

    @Inject
    public TraceBroadcastHandler(final NodeRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void receive(@NotNull2 final TraceBroadcastRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        // The items are added before the answer, so an OK tells the sender that the registry
        // already holds them.
        registry.addNames(request.getItems());
        responseListener.respondOk(null);
    }
}
