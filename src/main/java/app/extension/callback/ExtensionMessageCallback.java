/*
 * Settles the ClusterMessage future of an extension messaging send. A non-null response with a
 * registered callback goes to the superclass's onResponse. A response without a registered
 * callback fails with NoCallbackRegisteredException. A retry tick or an unreachable receiver fails
 * with NodeNotReachableException. Not-responsible and timeout answers throw
 * UnexpectedResponseException.
 */
package app.extension.callback;

import annotation.Nullable2;

import app.extension.ExtensionMessagingSendRequest;

import app.retry.FutureRequest;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.services.exception.NoCallbackRegisteredException;
import com.hivemq.extension.sdk.api.services.exception.NodeNotReachableException;

import cluster.ClusterMessage;

import exception.UnexpectedResponseException;

/**
 * {@link ExtensionMessageCallback} handles {@link ExtensionMessagingSendRequest} responses.
 */
public class ExtensionMessageCallback extends FutureRequest<ClusterMessage, ExtensionMessagingSendRequest> {

    @Override
    public void onResponse(final @Nullable2 ClusterMessage message) {
        // A null response throws NullPointerException here, before isCallbackRegistered could be
        // called on it.
        Preconditions.checkNotNull(message, "A ExtensionMessageResponseImpl must never be null");
        if (message.isCallbackRegistered()) {
            super.onResponse(message);
        } else {
            // The exception carries the node id from the response, naming the node that had no
            // callback registered.
            super.onFailure2(new NoCallbackRegisteredException(message.getClusterNodeId()));
        }
    }

    @Override
    public void onRetryTick() {
        // Reports the receiver as unreachable by receiverName instead of retrying.
        super.onFailure2(new NodeNotReachableException(receiverName));
    }

    @Override
    public void onUnreachable() {
        // The transport reports a receiver without an address, or a suspected one, here.
        onRetryTick();
    }

    @Override
    public void onNotResponsible() {
        throw new UnexpectedResponseException("Unexpected Response NOT RESPONSIBLE for extension messaging request.");
    }

    @Override
    public void onRetry() {
        throw new UnexpectedResponseException("Unexpected Response TIMEOUT for extension messaging request.");
    }
}
