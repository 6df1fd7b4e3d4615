/*
 * Future callback that releases the given message's id in the client connections once the watched
 * future finishes. Success and failure release the same id, and the success value does not affect
 * it.
 */
package cluster.publish.status;

import annotation.Nullable;

import com.google.common.util.concurrent.FutureCallback;

import delivery.ClientConnections;

import delivery.ClientHandle;

import message.Message;

public class PublishReleaseCallback implements FutureCallback {

    private final ClientConnections subscriptionManager;
    private final Message publishMessage;

    public PublishReleaseCallback(final ClientConnections subscriptionManager, final Message publishMessage) {
        this.subscriptionManager = subscriptionManager;
        this.publishMessage = publishMessage;
    }

    /**
     * The handle only matches the cast in onSuccess; the release does not depend on it.
     */
    public void release(@Nullable final ClientHandle result) {
        subscriptionManager.release(publishMessage.getMessageId());
    }

    @Override
    public void onFailure(final Throwable t) {
        subscriptionManager.release(publishMessage.getMessageId());
    }

    @Override
    public void onSuccess(@Nullable Object o) {
        this.release((ClientHandle) o);
    }
}
