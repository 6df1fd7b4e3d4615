/*
 * Sends an extension's bytes to one node as a request tagged with the extension id, and registers
 * the callback that answers such requests for this extension. send turns the node's queue future
 * into a future of the reply's bytes.
 */
package extension.messaging;

import annotation.NotNull;

import app.cluster.transport.ClusterCommunicationService;
import app.extension.ExtensionMessagingSendRequest;
import app.extension.callback.ExtensionMessageCallback;

import cluster.ClusterMessage;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.services.cluster.messaging.ClusterMessageCallback;
import com.hivemq.extension.sdk.api.services.cluster.messaging.ClusterMessagingService;

import extension.FutureConverter;

import java.util.concurrent.CompletableFuture;

/**
 * The cluster messaging of one extension: its messages go to the same extension on other nodes.
 */
public class ClusterMessagingServiceImpl implements ClusterMessagingService {

    private final @NotNull String extensionId;
    private final @NotNull ClusterCommunicationService communicationService;
    private final @NotNull ExtensionMessageCallbacks callbacks;

    public ClusterMessagingServiceImpl(@NotNull final String extensionId, @NotNull final ClusterCommunicationService communicationService,
                                       @NotNull final ExtensionMessageCallbacks callbacks) {
        this.extensionId = extensionId;
        this.communicationService = communicationService;
        this.callbacks = callbacks;
    }

    @Override
    public @NotNull CompletableFuture<byte[]> send(@NotNull final String nodeId, @NotNull final byte[] message) {
        // A fresh request on each call, carrying this service's extension id, default options and
        // the bytes as given.
        final ExtensionMessagingSendRequest request = new ExtensionMessagingSendRequest(extensionId, new ExtensionMessageOptionsImpl(), message);
        // The openQueue result passes through an ExtensionMessageCallback, then Guava maps the
        // ClusterMessage to its bytes on the completing thread; a failure of the earlier future
        // fails the returned one too.
        return FutureConverter.toCompletableFuture(Futures.transform(
                communicationService.openQueue(request, nodeId, ClusterMessage.class).transform(new ExtensionMessageCallback()),
                ClusterMessage::getMessage, MoreExecutors.directExecutor()));
    }

    @Override
    public void setCallback(@NotNull final ClusterMessageCallback callback) {
        // Replaces any callback this extension set before, on this node only.
        callbacks.set(extensionId, callback);
    }
}
