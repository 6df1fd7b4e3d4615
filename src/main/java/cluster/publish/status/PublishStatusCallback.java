/*
 * Acts on the final delivery handle of a publish sent to a client, then frees what the send held.
 * For QoS 1 and 2 it marks the message in the queue service: delivered, or for a shared
 * subscription delivered or undelivered in its shard. It then releases the sequence number in the
 * id pool, the packet id when non-zero, and, except after NOT_CONNECTED, one reference on the
 * channel's shared-channel counter. onSuccess and onFailure share this release path, but an
 * IN_PROGRESS handle or a cancelled future releases nothing.
 */
package cluster.publish.status;

import annotation.NotNull;

import annotation.Nullable;

import app.futures.FutureUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import queue.QueueService;

import ids.MessageIdPool;

import delivery.ClientHandle;

import message.Message;

import packetids.PacketIdPool;

import util.ChannelAttributes;

import io.netty.channel.Channel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishStatusCallback implements FutureCallback {

    private static @NotNull final Logger logger = LoggerFactory.getLogger(PublishStatusCallback.class);
    private @NotNull final MessageIdPool queueStore;
    private @NotNull final QueueService sharedSubscriptionRegistry;
    private final boolean shared;
    private @NotNull final String clientId;
    private @NotNull final Message publishMessage;
    private @NotNull final PacketIdPool messageIdPool;
    private final int packetId;
    private @NotNull final Channel channel;
    private @NotNull final String sharedClientId;
    private @Nullable final String shardName;

    public PublishStatusCallback(@NotNull final MessageIdPool queueStore,
                                 @NotNull final QueueService sharedSubscriptionRegistry,
                                 final boolean shared,
                                 @NotNull final String clientId,
                                 @NotNull final Message publishMessage,
                                 @NotNull final PacketIdPool messageIdPool,
                                 final int packetId,
                                 @NotNull final Channel channel,
                                 @NotNull final String sharedClientId,
                                 @Nullable final String shardName) {

        this.queueStore = queueStore;
        this.sharedSubscriptionRegistry = sharedSubscriptionRegistry;
        this.shared = shared;
        this.clientId = clientId;
        this.publishMessage = publishMessage;
        this.messageIdPool = messageIdPool;
        this.packetId = packetId;
        this.channel = channel;
        this.sharedClientId = sharedClientId;
        this.shardName = shardName;
    }

    public void onPublishStatus(@Nullable final ClientHandle status) {
        try {

            // This returns before the release at the end, so nothing is freed for IN_PROGRESS.
            if (status == ClientHandle.IN_PROGRESS) {
                logger.error("'IN_PROGRESS' is not an expected publish status in the ClusterPublishStatusFutureCallback");
                return;
            }

            // QoS 0 messages have no delivery state to mark and go straight to release.
            if (publishMessage.getQos().getValue() > 0) {
                if (shared) {
                    if (status == ClientHandle.DELIVERED) {
                        final ListenableFuture<Void> deliveredFuture =
                                sharedSubscriptionRegistry.markSharedDelivered(shardName, publishMessage.getMessageId());
                        FutureUtils.ignoreResult(deliveredFuture);
                    } else if (status == ClientHandle.NOT_CONNECTED || status == ClientHandle.FAILED) {
                        final ListenableFuture<Void> deliveredFuture =
                                sharedSubscriptionRegistry.markSharedUndelivered(shardName, publishMessage.getMessageId());
                        FutureUtils.ignoreResult(deliveredFuture);
                    }
                } else {
                    // A non-shared subscription marks only DELIVERED, keyed by client id and the
                    // message's unique id rather than its message id.
                    if (status == ClientHandle.DELIVERED) {
                        final ListenableFuture<Void> deliveredFuture =
                                sharedSubscriptionRegistry.markDelivered(clientId, publishMessage.getUniqueId());
                        FutureUtils.ignoreResult(deliveredFuture);
                    }
                }
            }

        } catch (Exception e) {
            // Marking errors are only logged, naming the shard when one is set; the release below
            // still runs after them.
            if (shardName != null) {
                logger.error("Exceptions in publish status callback handling, shared subscription = " + clientId + ", shard = " + shardName, e);
            } else {
                logger.error("Exceptions in publish status callback handling, client = " + clientId, e);
            }
        }

        // NOT_CONNECTED keeps the channel reference; every other handle, null included, gives one
        // back.
        release(status != ClientHandle.NOT_CONNECTED);
    }

    /**
     * The sequence number is released on every call; packet id 0 means none was taken, so it is
     * skipped.
     */
    private void release(final boolean reference) {
        if (reference) {
            releaseReference();
        }

        queueStore.release(publishMessage.getSequenceNumber());

        if (packetId != 0) {
            messageIdPool.release(packetId);
        }
    }

    private void releaseReference() {
        // For example, a counter of 2 drops to 1 and the channel is kept; a counter of 1 drops to
        // 0 and the channel is released, as it also is when no counter is set.
        final AtomicInteger reference = channel.attr(ChannelAttributes.SHARED_CHANNEL_REFERENCES).get();

        if (reference != null && reference.decrementAndGet() > 0) {
            //reference still in use
            return;
        }

        sharedSubscriptionRegistry.releaseSharedChannel(sharedClientId, channel);
    }

    @Override
    public void onFailure(@NotNull final Throwable t) {

        // A cancelled future returns without releasing anything.
        if (t instanceof CancellationException) {
            return;
        }
        // On failure the channel reference, sequence number and packet id are released.
        release(true);
    }

    @Override
    public void onSuccess(Object o) {
        this.onPublishStatus((ClientHandle) o);
    }
}
