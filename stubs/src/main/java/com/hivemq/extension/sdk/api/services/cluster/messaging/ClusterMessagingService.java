/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.cluster.messaging;

import java.util.concurrent.CompletableFuture;

/**
 * Sends an extension's messages to the same extension on another node, and takes the callback
 * that answers the messages sent to it.
 */
public interface ClusterMessagingService {

    /**
     * @return the answer of the other node's callback; fails with {@code NoCallbackRegisteredException}
     *         when it has none, and with {@code NodeNotReachableException} when the node cannot be
     *         reached.
     */
    CompletableFuture<byte[]> send(String nodeId, byte[] message);

    void setCallback(ClusterMessageCallback callback);
}
