/*
 * Answers cluster requests that carry an extension's message. It looks up the callback registered
 * for the request's extension id, runs it under that callback's class loader with the sender's id
 * and the payload, and responds OK with this node's id and the callback's answer, or FAILED if the
 * callback throws.
 */
package extension.messaging;

import annotation.NotNull2;

import app.extension.ExtensionMessagingSendRequest;
import app.request.RequestReceiver;

import cluster.ClusterMessage;

import com.hivemq.extension.sdk.api.services.cluster.messaging.ClusterMessageCallback;

import config.ClusterConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import response.ResponseListener;
import response.ResponseStatus;

import javax.inject.Inject;

/**
 * Hands an extension's cluster message to the callback of the same extension on this node, and
 * answers with what it returns; without a callback, with no payload.
 */
public class ExtensionMessageReceiver implements RequestReceiver<ExtensionMessagingSendRequest> {

    private static final Logger log = LoggerFactory.getLogger(ExtensionMessageReceiver.class);

    private final @NotNull2 ExtensionMessageCallbacks callbacks;
    private final @NotNull2 String nodeId;

    @Inject
    public ExtensionMessageReceiver(@NotNull2 final ExtensionMessageCallbacks callbacks, @NotNull2 final ClusterConfiguration configuration) {
        this.callbacks = callbacks;
        // The node id is read once, at construction, and every response names it.
        this.nodeId = configuration.getNodeId();
    }

    @Override
    public void receive(@NotNull2 final ExtensionMessagingSendRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        final ClusterMessageCallback callback = callbacks.get(request.getExtensionId());
        if (callback == null) {
            responseListener.respondOk(new ClusterMessage(false, nodeId, null));
            return;
        }
        // The previous context loader is saved so it can be put back. The callback then runs with
        // its own class loader as the thread's context loader, so lookups through the context
        // loader resolve in the extension.
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(callback.getClass().getClassLoader());
        try {
            final byte[] answer = callback.onMessage(senderId, request.getPayload());
            // A null answer becomes an empty array, so a callback that returned nothing can be
            // told apart from a missing callback, whose response carries null.
            responseListener.respondOk(new ClusterMessage(false, nodeId, answer == null ? new byte[0] : answer));
        } catch (final Throwable t) {
            log.error("The cluster message callback of extension {} failed.", request.getExtensionId(), t);
            responseListener.respond(ResponseStatus.FAILED);
        } finally {
            // The loader is restored in finally, so the thread keeps no extension class loader
            // after the call, whether the callback returned or threw.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
