package queue;

import annotation.NotNull;
import annotation.Nullable;
import app.cluster.queue.PollCallback;
import app.cluster.transport.ClusterCommunicationService;
import app.request2.InflightMessagesRequest;
import app.request2.NewMessagesRequest;
import app.request2.QueueInFlightMarkerRemoveRequest;
import app.request2.QueueRemoveRequest;
import app.request2.QueueSharedRemoveRequest;
import app.request2.SharedMessagesRequest;
import app.retry.RetryRequestFactory;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import io.netty.channel.Channel;
import io.netty.util.AttributeKey;
import limit.LimitProvider;
import message.Message;
import mqtt.message.Qos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import packetids.PacketIdPool;
import request.KeyedRequest;
import serialization.MessageListTypes;
import util.ChannelAttributes;
import util.ChannelUtils;

import javax.inject.Inject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delivery on the node that holds a client's channel: fetches the client's messages from the owner
 * of its queue, in queue order, and writes each to the channel with a packet id; a QoS 0 message
 * leaves the queue when it is written, a QoS 1 or 2 one when the client acknowledges it. The
 * channels that take part in a shared group get the group's messages the same way.
 */
@LazySingleton
public class QueueService implements MessageQueueHandler {

    private static final Logger log = LoggerFactory.getLogger(QueueService.class);

    /**
     * The most messages fetched at once.
     */
    static final int BATCH = 10;
    private static final int ALL_PACKET_IDS = 65535;
    private static final int POLL_TIMEOUT = 10_000;
    private static final AttributeKey<Delivery> DELIVERY = AttributeKey.valueOf("queue.delivery");

    private final LimitProvider channels;
    private final ClusterConfig clusterConfig;
    private final ClusterCommunicationService communicationService;
    private final Map<String, CopyOnWriteArrayList<Channel>> sharedChannels = new ConcurrentHashMap<>();
    private final AtomicInteger turn = new AtomicInteger();

    @Inject
    public QueueService(final LimitProvider channels, final ClusterConfig clusterConfig,
                        final ClusterCommunicationService communicationService) {
        this.channels = channels;
        this.clusterConfig = clusterConfig;
        this.communicationService = communicationService;
    }

    /**
     * The client's queue has new messages: unless a fetch for the client is running, which then
     * fetches again, they are fetched and written.
     */
    public void publishAvailable(@NotNull final String clientId) {
        final Channel channel = channels.getChannel(clientId);
        if (channel != null) {
            counter(channel).incrementAndGet();
            resume(clientId, channel);
        }
    }

    /**
     * The client acknowledged the message with the packet id (PUBACK; PUBREC for QoS 2): it leaves
     * its queue, and the packet id is free once the owner of the queue has removed it.
     */
    public void acknowledged(@NotNull final Channel channel, final int packetId) {
        final String clientId = channel.attr(ChannelAttributes.CLIENT_ID).get();
        final Delivery delivery = delivery(channel);
        final SharedRead shared = delivery.shared.remove(packetId);
        final ListenableFuture<Void> removed = shared != null ? markSharedDelivered(shared.group, shared.messageId)
                : ask(new QueueRemoveRequest(clientId, packetId), Void.class);
        Futures.addCallback(removed, new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable final Void result) {
                delivery.packetIds.release(packetId);
                resume(clientId, channel);
            }

            @Override
            public void onFailure(final Throwable t) {
                log.warn("The acknowledged message {} of client {} could not be removed from its queue.", packetId, clientId, t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The queue of the shared group has new messages: one of the group's channels on this node
     * gets them.
     */
    @Override
    public void onPublishAvailable(@NotNull final String group) {
        final List<Channel> members = sharedChannels.get(group);
        if (members == null || members.isEmpty()) {
            return;
        }
        final Channel channel = members.get(Math.floorMod(turn.getAndIncrement(), members.size()));
        Futures.addCallback(poll(group, POLL_TIMEOUT), new FutureCallback<ImmutableList<Message>>() {
            @Override
            public void onSuccess(@Nullable final ImmutableList<Message> messages) {
                if (messages != null) {
                    messages.forEach(message -> writeShared(group, channel, message));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                log.warn("The messages of shared group {} could not be fetched.", group, t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * @return the next messages of the shared group that no node reads yet, now marked for this one.
     */
    @NotNull
    public ListenableFuture<ImmutableList<Message>> poll(@NotNull final String group, final int timeoutMillis) {
        return communicationService.openQueueWithTimeout(new SharedMessagesRequest(group, 0, BATCH), clusterConfig.getOwner(group),
                MessageListTypes.<Message>messageListClass(), timeoutMillis).transform(new PollCallback(this, timeoutMillis));
    }

    /**
     * The message of the shared group was delivered: it leaves the group's queue.
     */
    @NotNull
    public ListenableFuture<Void> markSharedDelivered(@NotNull final String group, final long messageId) {
        return ask(new QueueSharedRemoveRequest(group, Long.toString(messageId)), Void.class);
    }

    /**
     * The message of the shared group was not delivered: it is read again.
     */
    @NotNull
    public ListenableFuture<Void> markSharedUndelivered(@NotNull final String group, final long messageId) {
        return ask(new QueueInFlightMarkerRemoveRequest(group, Long.toString(messageId)), Void.class);
    }

    /**
     * The owner of the client's queue took the message: from now on the queue keeps it until it is
     * delivered, and nothing here waits for it.
     */
    @NotNull
    public ListenableFuture<Void> markDelivered(@NotNull final String clientId, final long uniqueId) {
        log.trace("Message {} is in the queue of client {}.", uniqueId, clientId);
        return Futures.immediateFuture(null);
    }

    /**
     * The channel takes part in the shared group: it gets some of the group's messages.
     */
    public void addSharedChannel(@NotNull final String group, @NotNull final Channel channel) {
        sharedChannels.computeIfAbsent(group, key -> new CopyOnWriteArrayList<>()).addIfAbsent(channel);
        delivery(channel);
    }

    /**
     * The channel no longer takes part in the shared group.
     */
    public void releaseSharedChannel(@NotNull final String group, @NotNull final Channel channel) {
        sharedChannels.computeIfPresent(group, (key, members) -> {
            members.remove(channel);
            return members.isEmpty() ? null : members;
        });
    }

    /**
     * Starts a fetch unless one runs; a running fetch sees the notice through the counter.
     */
    private void resume(final String clientId, final Channel channel) {
        final Delivery delivery = delivery(channel);
        if (counter(channel).get() > 0 && !ChannelUtils.isPublishBlocked(channel) && channel.isActive()
                && delivery.fetching.compareAndSet(false, true)) {
            counter(channel).set(0);
            if (delivery.resent) {
                fetchNew(clientId, channel, delivery);
            } else {
                resend(clientId, channel, delivery);
            }
        }
    }

    /**
     * Messages still in flight to an earlier connection of the client go out again first, with
     * their packet ids.
     */
    private void resend(final String clientId, final Channel channel, final Delivery delivery) {
        Futures.addCallback(ask(new InflightMessagesRequest(clientId, 0, ALL_PACKET_IDS), MessageListTypes.<Message>messageListClass()),
                new FutureCallback<ImmutableList<Message>>() {
                    @Override
                    public void onSuccess(@Nullable final ImmutableList<Message> messages) {
                        delivery.resent = true;
                        if (messages != null) {
                            messages.forEach(message -> delivery.packetIds.reserve(message.getPacketId()));
                            messages.forEach(channel::writeAndFlush);
                        }
                        fetchNew(clientId, channel, delivery);
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        failed(clientId, delivery, t);
                    }
                }, MoreExecutors.directExecutor());
    }

    private void fetchNew(final String clientId, final Channel channel, final Delivery delivery) {
        final ImmutableIntArray.Builder taken = ImmutableIntArray.builder();
        for (int i = 0; i < BATCH; i++) {
            final int packetId = delivery.packetIds.next();
            if (packetId == 0) {
                break;
            }
            taken.add(packetId);
        }
        final ImmutableIntArray packetIds = taken.build();
        if (packetIds.isEmpty()) {
            // every packet id is in flight: an acknowledgement resumes the fetch
            counter(channel).incrementAndGet();
            delivery.fetching.set(false);
            return;
        }
        Futures.addCallback(ask(new NewMessagesRequest(clientId, delivery.lastMessageId, packetIds), MessageListTypes.<Message>messageListClass()),
                new FutureCallback<ImmutableList<Message>>() {
                    @Override
                    public void onSuccess(@Nullable final ImmutableList<Message> result) {
                        final ImmutableList<Message> messages = result == null ? ImmutableList.of() : result;
                        for (int i = messages.size(); i < packetIds.length(); i++) {
                            delivery.packetIds.release(packetIds.get(i));
                        }
                        messages.forEach(message -> write(clientId, channel, delivery, message));
                        if (messages.size() == packetIds.length()) {
                            counter(channel).incrementAndGet();
                        }
                        delivery.fetching.set(false);
                        resume(clientId, channel);
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        packetIds.forEach(delivery.packetIds::release);
                        failed(clientId, delivery, t);
                    }
                }, MoreExecutors.directExecutor());
    }

    private void failed(final String clientId, final Delivery delivery, final Throwable t) {
        log.warn("The messages of client {} could not be fetched.", clientId, t);
        delivery.fetching.set(false);
    }

    /**
     * A QoS 0 message goes out without a packet id and leaves the queue at once.
     */
    private void write(final String clientId, final Channel channel, final Delivery delivery, final Message message) {
        delivery.lastMessageId = message.getMessageId();
        if (message.getQos() != Qos.AT_MOST_ONCE) {
            channel.writeAndFlush(message);
            return;
        }
        final int packetId = message.getPacketId();
        channel.writeAndFlush(message.withPacketId(0));
        Futures.addCallback(ask(new QueueRemoveRequest(clientId, packetId), Void.class), new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable final Void result) {
                delivery.packetIds.release(packetId);
            }

            @Override
            public void onFailure(final Throwable t) {
                log.warn("A QoS 0 message of client {} could not be removed from its queue.", clientId, t);
            }
        }, MoreExecutors.directExecutor());
    }

    private void writeShared(final String group, final Channel channel, final Message message) {
        final Delivery delivery = delivery(channel);
        final int packetId = message.getQos() == Qos.AT_MOST_ONCE ? 0 : delivery.packetIds.next();
        if (!channel.isActive() || message.getQos() != Qos.AT_MOST_ONCE && packetId == 0) {
            markSharedUndelivered(group, message.getMessageId());
            return;
        }
        if (packetId == 0) {
            channel.writeAndFlush(message);
            markSharedDelivered(group, message.getMessageId());
        } else {
            delivery.shared.put(packetId, new SharedRead(group, message.getMessageId()));
            channel.writeAndFlush(message.withPacketId(packetId));
        }
    }

    private <S> ListenableFuture<S> ask(final KeyedRequest request, final Class<S> responseType) {
        return communicationService.openQueue(request, clusterConfig.getOwner(request.getKey()), responseType)
                .transform(new RetryRequestFactory<S, KeyedRequest>(responseType).get());
    }

    private static AtomicInteger counter(final Channel channel) {
        channel.attr(ChannelAttributes.IN_FLIGHT_COUNTER).setIfAbsent(new AtomicInteger());
        return channel.attr(ChannelAttributes.IN_FLIGHT_COUNTER).get();
    }

    /**
     * The delivery state of the channel; when the channel closes, the shared messages in flight on
     * it are read again and it leaves its shared groups.
     */
    private Delivery delivery(final Channel channel) {
        final Delivery created = new Delivery(channel);
        final Delivery held = channel.attr(DELIVERY).setIfAbsent(created);
        if (held != null) {
            return held;
        }
        channel.closeFuture().addListener(future -> {
            created.shared.values().forEach(read -> markSharedUndelivered(read.group, read.messageId));
            sharedChannels.keySet().forEach(group -> releaseSharedChannel(group, channel));
        });
        return created;
    }

    /**
     * What delivery keeps for one channel.
     */
    private static final class Delivery {

        private final PacketIdPool packetIds;
        private final AtomicBoolean fetching = new AtomicBoolean();
        private final Map<Integer, SharedRead> shared = new ConcurrentHashMap<>();
        private volatile boolean resent;
        private volatile long lastMessageId;

        private Delivery(final Channel channel) {
            channel.attr(ChannelAttributes.PACKET_ID_POOL).setIfAbsent(new PacketIdPool());
            this.packetIds = channel.attr(ChannelAttributes.PACKET_ID_POOL).get();
        }
    }

    /**
     * A message of a shared group written to a channel.
     */
    private static final class SharedRead {

        private final String group;
        private final long messageId;

        private SharedRead(final String group, final long messageId) {
            this.group = group;
            this.messageId = messageId;
        }
    }
}
