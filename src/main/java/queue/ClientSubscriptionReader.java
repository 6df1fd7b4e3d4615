package queue;

import annotation.NotNull;
import annotation.Nullable;
import app.cluster.queue.PublishAvailableCallback;
import app.brabevex.DroppedMessageType;
import app.cluster.transport.ClusterCommunicationService;
import app.request2.PublishAvailableRequest;
import app.request2.QueueAddReplicationRequest;
import app.request2.QueueBatchedAddReplicationRequest;
import app.request2.QueuePubrelReplicationRequest;
import app.request2.QueueReadNewReplicationRequest;
import app.request2.QueueRemoveInFlightMarkerReplicationRequest;
import app.request2.QueueRemoveReplicationRequest;
import app.request2.QueueSharedRemoveReplicationRequest;
import app.request2.SharedPublishAvailableRequest;
import app.retry.RetryRequestFactory;
import client.model.ClientSession;
import cluster.ClusterConfig;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import config.ConfigLoader;
import event.EventHub;
import filter.Filter;
import message.Message;
import mqtt.message.Qos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import persistence.retained.Pair;
import persistence.retained.RetainedMessagesLoader;
import query.RetainedQuery;
import replication.QueueEntryItem;
import replication.Replication.ReplicationTarget;
import replication.ReplicationService;
import request.Request;
import sequence.IdGenerator;
import session.ClientSessions;
import task.RetainedTask;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The client queues that this node holds, as the owner of their queue ids or as a replica: per
 * client id (or shared group) the messages for it in the order they came, each new until it is
 * sent with a packet id and then in flight until the client acknowledges it. The owner changes a
 * queue and sends each change to the replicas, which apply them in the order they arrive.
 * <p>
 * A shared queue is read by the nodes of its group's subscribers: a message read is marked for the
 * node that read it until that node reports it delivered (it leaves the queue) or not (it is read
 * again). Such a message is named by its message id, in decimal, as the marker of the requests.
 */
@LazySingleton
public class ClientSubscriptionReader implements ClientMessageDispatcher, ReplicationService {

    private static final Logger log = LoggerFactory.getLogger(ClientSubscriptionReader.class);

    /**
     * The most messages that a queue holds; a message that comes to a full queue is dropped.
     */
    static final int DEFAULT_LIMIT = 1000;
    private static final long NO_EXPIRY = Long.MAX_VALUE;

    private final Map<String, ClientQueue> queues = new ConcurrentHashMap<>();
    private final ClusterConfig clusterConfig;
    private final String nodeId;
    private final ClusterCommunicationService communicationService;
    private final int replicaCount;
    private final IdGenerator idGenerator;
    private final ClientSessions sessions;
    private final EventHub eventHub;
    /**
     * Injected into the field, as the loader itself reads this store; left out by an injector that
     * binds this store as an instance and has no handover.
     */
    @com.google.inject.Inject(optional = true)
    private Provider<RetainedMessagesLoader> loader;

    @Inject
    public ClientSubscriptionReader(final ClusterConfig clusterConfig, final ClusterConfiguration clusterConfiguration,
                                    final ClusterCommunicationService communicationService, final ConfigLoader configLoader,
                                    final IdGenerator idGenerator, final ClientSessions sessions, final EventHub eventHub) {
        this.clusterConfig = clusterConfig;
        this.nodeId = clusterConfiguration.getNodeId();
        this.communicationService = communicationService;
        this.replicaCount = configLoader.getConfig().getReplicaCount();
        this.idGenerator = idGenerator;
        this.sessions = sessions;
        this.eventHub = eventHub;
    }

    /**
     * On the owner: queues a message for the client and, if the client is connected, tells the node
     * that holds its connection.
     *
     * @param retain whether the message comes from a retained message.
     */
    @NotNull
    public ListenableFuture<Void> publish(@NotNull final String clientId, final boolean retain, @NotNull final Message message) {
        if (message.getUniqueId() == 0) {
            message.setIdGenerator(idGenerator);
            message.setId(idGenerator.nextId(message.getSequenceKey(), 1L));
        }
        final ListenableFuture<Void> queued = dispatch(clientId, retain, message, true, false);
        final ClientSession session = sessions.get(clientId);
        if (session != null && session.isConnected()) {
            send(new PublishAvailableRequest(clientId), session.getConnectedNode());
        }
        return queued;
    }

    /**
     * On the owner: queues a message; the in-memory queues keep persistent and other sessions alike.
     * The nodes are told of a new message of a shared group, so that those with its subscribers
     * fetch it.
     */
    @NotNull
    public ListenableFuture<Void> dispatch(@NotNull final String queueId, final boolean retained, @NotNull final Message message,
                                           final boolean persistent, final boolean shared) {
        reportDrops(queueId, shared, add(queueId, retained, ImmutableList.of(message), NO_EXPIRY));
        if (shared) {
            apply(queueId, queue -> queue.shared = true);
        }
        replicate(queueId, new QueueAddReplicationRequest(queueId, retained, message, NO_EXPIRY, ReplicationTarget.REPLICA, clock(), shared));
        if (shared) {
            for (final String node : clusterConfig.getNodeIds()) {
                communicationService.openQueue(new SharedPublishAvailableRequest(queueId), node, Void.class)
                        .transform(new PublishAvailableCallback());
            }
        }
        return Futures.immediateFuture(null);
    }

    /**
     * On the owner: queues the messages in their order.
     */
    @NotNull
    public ListenableFuture<Void> dispatchAll(@NotNull final String queueId, final boolean retained, @NotNull final List<Message> messages,
                                              final boolean persistent) {
        reportDrops(queueId, false, add(queueId, retained, messages, NO_EXPIRY));
        replicate(queueId, new QueueBatchedAddReplicationRequest(queueId, retained, ImmutableList.copyOf(messages), NO_EXPIRY,
                ReplicationTarget.REPLICA, clock(), false));
        return Futures.immediateFuture(null);
    }

    /**
     * On a replica: queues a message that the owner queued.
     */
    @NotNull
    public ListenableFuture<Void> dispatch(@NotNull final String queueId, final boolean retained, @NotNull final Message message,
                                           final long expiry, @NotNull final ReplicationTarget target, @NotNull final Filter clock,
                                           final boolean shared) {
        add(queueId, retained, ImmutableList.of(message), expiry);
        return Futures.immediateFuture(null);
    }

    /**
     * On a replica: queues the messages that the owner queued, in their order.
     */
    @NotNull
    public ListenableFuture<Void> dispatchAll(@NotNull final String queueId, final boolean retained, @NotNull final List<Message> messages,
                                              final long expiry, @NotNull final ReplicationTarget target, @NotNull final Filter clock,
                                              final boolean shared) {
        add(queueId, retained, messages, expiry);
        return Futures.immediateFuture(null);
    }

    /**
     * On the owner: the messages in flight to the client, in queue order, with their packet ids, to
     * send again.
     *
     * @param messageId the message id of the last one the reader already has, 0 for none.
     */
    @NotNull
    public ListenableFuture<ImmutableList<Message>> queryClientData(@NotNull final String queueId, final long messageId, final int limit) {
        return Futures.immediateFuture(apply(queueId, queue -> {
            final ImmutableList.Builder<Message> inFlight = ImmutableList.builder();
            boolean after = messageId == 0;
            int count = 0;
            for (final QueueEntryItem item : queue.items) {
                if (count == limit) {
                    break;
                }
                if (item.isInFlight() && !item.isPubrel()) {
                    final Message message = (Message) item.getPayload();
                    if (after) {
                        inFlight.add(message.withPacketId(item.getPacketId()));
                        count++;
                    }
                    after = after || message.getMessageId() == messageId;
                }
            }
            return inFlight.build();
        }));
    }

    /**
     * On the owner: the next new messages of the queue, in queue order, each sent with the next of
     * the given packet ids; they are in flight from now on.
     *
     * @param newOnly   whether messages queued from retained messages are left for later.
     * @param packetIds one for each message that the reader takes, at most.
     * @param messageId the message id of the last message the reader got; the queue itself knows
     *                  which messages are new.
     * @param group     the shared group the reader reads for, null for the client itself.
     * @return null if this node holds no queue for the id.
     */
    @NotNull
    public ListenableFuture<ImmutableList<Message>> queryClientData(@NotNull final String queueId, final boolean newOnly,
                                                                    @NotNull final ImmutableIntArray packetIds, final long messageId,
                                                                    @Nullable final String group) {
        final ImmutableList<Message> read = apply(queueId, queue -> queue.isEmpty() ? null : readNew(queue, newOnly, packetIds));
        if (read != null && !read.isEmpty()) {
            log.trace("Client {} gets {} new messages after message {}.", queueId, read.size(), messageId);
            replicate(queueId, new QueueReadNewReplicationRequest(queueId, newOnly, packetIds.subArray(0, read.size()),
                    read.stream().map(Message::getTopic).collect(ImmutableList.toImmutableList()), ImmutableList.of(), clock(), group));
        }
        return Futures.immediateFuture(read);
    }

    /**
     * On the owner: the client acknowledged the message sent with the packet id.
     */
    @NotNull
    public ListenableFuture<Void> remove(@NotNull final String queueId, final int packetId) {
        apply(queueId, queue -> queue.removePacket(packetId));
        replicate(queueId, new QueueRemoveReplicationRequest(queueId, packetId, queueId, clock()));
        return Futures.immediateFuture(null);
    }

    /**
     * On the owner: the message of a shared queue named by the marker was delivered.
     */
    @NotNull
    public ListenableFuture<Void> removeShared(@NotNull final String queueId, @NotNull final String marker) {
        apply(queueId, queue -> queue.removeShared(Long.parseLong(marker)));
        replicate(queueId, new QueueSharedRemoveReplicationRequest(queueId, marker, clock()));
        return Futures.immediateFuture(null);
    }

    /**
     * On the owner: the message of a shared queue named by the marker was not delivered and is read
     * again.
     */
    @NotNull
    public ListenableFuture<Void> removeMarker(@NotNull final String queueId, @NotNull final String marker) {
        apply(queueId, queue -> queue.sharedInFlight.remove(Long.parseLong(marker)));
        replicate(queueId, new QueueRemoveInFlightMarkerReplicationRequest(queueId, marker, clock()));
        return Futures.immediateFuture(null);
    }

    /**
     * On the owner: the client received the QoS 2 message sent with the packet id (acknowledged
     * true) and waits for its PUBREL; false leaves the message as it is.
     */
    @NotNull
    public ListenableFuture<Void> updatePubrel(@NotNull final String queueId, final int packetId, @NotNull final Boolean acknowledged) {
        if (acknowledged) {
            apply(queueId, queue -> queue.pubrel(packetId));
            replicate(queueId, new QueuePubrelReplicationRequest(queueId, packetId, null, clock()));
        }
        return Futures.immediateFuture(null);
    }

    /**
     * On the owner: the QoS 2 flow of the packet id is complete.
     */
    @NotNull
    public ListenableFuture<Void> removePubrel(@NotNull final String queueId, final int packetId) {
        return remove(queueId, packetId);
    }

    /**
     * On the owner of a shared queue: up to limit messages that no node reads yet, in queue order,
     * marked for the reading node.
     *
     * @param messageId the message id after which the read starts, 0 for the start of the queue.
     */
    @NotNull
    public ListenableFuture<ImmutableList<Message>> readSharedMessages(@NotNull final String queueId, final int limit,
                                                                       final long messageId, @NotNull final String sender) {
        return Futures.immediateFuture(apply(queueId, queue -> {
            final ImmutableList.Builder<Message> read = ImmutableList.builder();
            boolean after = messageId == 0;
            int count = 0;
            for (final QueueEntryItem item : queue.items) {
                final Message message = (Message) item.getPayload();
                if (count < limit && after && !queue.sharedInFlight.containsKey(message.getMessageId())) {
                    queue.sharedInFlight.put(message.getMessageId(), sender);
                    read.add(message);
                    count++;
                }
                after = after || message.getMessageId() == messageId;
            }
            return read.build();
        }));
    }

    @NotNull
    @Override
    public ListenableFuture<Void> clearMessages(@NotNull final String queueId, final boolean shared, @NotNull final Filter clock) {
        apply(queueId, queue -> {
            queue.items.forEach(ClientSubscriptionReader::release);
            queue.items.clear();
            return queue.sharedInFlight.keySet().removeIf(id -> true);
        });
        return Futures.immediateFuture(null);
    }

    @NotNull
    @Override
    public ListenableFuture<Void> replicateReadNew(@NotNull final String queueId, final boolean newOnly, @NotNull final ImmutableIntArray packetIds,
                                                   @NotNull final ImmutableList<String> topics, @NotNull final ImmutableList<String> filters,
                                                   @NotNull final Filter clock, @Nullable final String group) {
        final ImmutableList<Message> read = apply(queueId, queue -> readNew(queue, newOnly, packetIds));
        if (!read.stream().map(Message::getTopic).collect(ImmutableList.toImmutableList()).equals(topics)) {
            log.warn("The copy of queue {} on this node differs from its owner's.", queueId);
        }
        return Futures.immediateFuture(null);
    }

    @NotNull
    @Override
    public ListenableFuture<Void> replicateRemove(@NotNull final String queueId, final int packetId, @NotNull final String group,
                                                  @NotNull final Filter clock) {
        apply(queueId, queue -> queue.removePacket(packetId));
        return Futures.immediateFuture(null);
    }

    @NotNull
    @Override
    public ListenableFuture<Void> replicatePubrel(@NotNull final String queueId, final int packetId, @Nullable final String group,
                                                  @NotNull final Filter clock) {
        apply(queueId, queue -> queue.pubrel(packetId));
        return Futures.immediateFuture(null);
    }

    @NotNull
    @Override
    public ListenableFuture<Void> replicateRemoveAllQos0Messages(@NotNull final String queueId, final boolean shared, @NotNull final Filter clock) {
        apply(queueId, queue -> queue.removeIf(item -> !item.isInFlight() && ((Message) item.getPayload()).getQos() == Qos.AT_MOST_ONCE));
        return Futures.immediateFuture(null);
    }

    @NotNull
    @Override
    public ListenableFuture<Void> replicateSharedRemove(@NotNull final String queueId, @NotNull final String marker, @NotNull final Filter clock) {
        apply(queueId, queue -> queue.removeShared(Long.parseLong(marker)));
        return Futures.immediateFuture(null);
    }

    @NotNull
    @Override
    public ListenableFuture<Void> replicateRemoveInFlightMarker(@NotNull final String queueId, @NotNull final String marker,
                                                                @NotNull final Filter clock) {
        apply(queueId, queue -> queue.sharedInFlight.remove(Long.parseLong(marker)));
        return Futures.immediateFuture(null);
    }

    @NotNull
    @Override
    public ListenableFuture<Boolean> put(@NotNull final String queueId, @NotNull final String clientId,
                                         @NotNull final ImmutableList<QueueEntryItem> items, final int limit, @NotNull final Filter clock) {
        apply(queueId, queue -> {
            queue.items.forEach(ClientSubscriptionReader::release);
            queue.items.clear();
            queue.items.addAll(items);
            queue.limit = limit;
            return null;
        });
        return Futures.immediateFuture(true);
    }

    /**
     * @return the next batch of the whole queues held here whose ids the query takes.
     */
    @NotNull
    public ListenableFuture<Pair<ImmutableSet<QueueEntry>>> readNext(@NotNull final RetainedQuery query,
                                                                     @NotNull final Pair<ImmutableSet<QueueEntry>> pair) {
        final ImmutableSet.Builder<QueueEntry> batch = ImmutableSet.builder();
        for (final String queueId : pair.nextKeys(Collections2.filter(queues.keySet(), query::matches))) {
            final QueueEntry entry = apply(queueId, queue -> new QueueEntry(queueId, queueId, ImmutableList.copyOf(queue.items), queue.limit, clock()));
            batch.add(entry);
        }
        return Futures.immediateFuture(pair.withItems(batch.build()));
    }

    /**
     * Hands the queues held here to the nodes that now own or replicate them.
     */
    @NotNull
    public ListenableFuture<Void> runTask(@NotNull final RetainedTask task) {
        return task.run(loader.get()::loadRetainedTopics);
    }

    /**
     * @return the ids of the shared groups' queues held here that the query takes, with messages
     *         only if nonEmpty.
     */
    @NotNull
    public ImmutableList<String> sharedSubscriptions(@NotNull final RetainedQuery query, final boolean nonEmpty) {
        return queues.entrySet().stream().filter(entry -> entry.getValue().shared && query.matches(entry.getKey())
                && (!nonEmpty || !entry.getValue().items.isEmpty())).map(Map.Entry::getKey).collect(ImmutableList.toImmutableList());
    }

    /**
     * @return the messages of the queue in order, those in flight too unless newOnly.
     */
    @NotNull
    public ImmutableList<QueueEntryItem> readMessages(@NotNull final String queueId, final boolean newOnly) {
        return apply(queueId, queue -> queue.items.stream().filter(item -> !newOnly || !item.isInFlight())
                .collect(ImmutableList.toImmutableList()));
    }

    /**
     * @return how many messages the queue holds.
     */
    public int size(@NotNull final String queueId) {
        return apply(queueId, queue -> queue.items.size());
    }

    @NotNull
    public MessageQueueConfig getConfig(@NotNull final String queueId) {
        return new MessageQueueConfig(apply(queueId, queue -> queue.limit), MessageQueueConfig.DropStrategy.DISCARD);
    }

    /**
     * @return how many of the messages were dropped because the queue was full.
     */
    private int add(final String queueId, final boolean retained, final List<Message> messages, final long expiry) {
        return apply(queueId, queue -> {
            int dropped = 0;
            for (final Message message : messages) {
                if (queue.items.size() >= queue.limit) {
                    log.debug("The queue of {} is full; a message on topic {} is dropped.", queueId, message.getTopic());
                    release(new QueueEntryItem(message, retained, expiry, 0, false));
                    dropped++;
                } else {
                    queue.items.add(new QueueEntryItem(message, retained, expiry, 0, false));
                }
            }
            return dropped;
        });
    }

    /**
     * On the owner: each message dropped at a full queue counts for its client or shared group.
     */
    private void reportDrops(final String queueId, final boolean shared, final int dropped) {
        for (int i = 0; i < dropped; i++) {
            if (shared) {
                eventHub.groupDropped(queueId, DroppedMessageType.SHARED_CLIENT_MESSAGE_QUEUE_FULL);
            } else {
                eventHub.clientDropped(queueId, DroppedMessageType.CLIENT_MESSAGE_QUEUE_FULL);
            }
        }
    }

    /**
     * The next new messages, each given the next packet id; expired ones leave the queue.
     */
    private static ImmutableList<Message> readNew(final ClientQueue queue, final boolean newOnly, final ImmutableIntArray packetIds) {
        final long now = System.currentTimeMillis();
        queue.removeIf(item -> !item.isInFlight() && item.getExpiry() < now);
        final ImmutableList.Builder<Message> read = ImmutableList.builder();
        int next = 0;
        for (int i = 0; i < queue.items.size() && next < packetIds.length(); i++) {
            final QueueEntryItem item = queue.items.get(i);
            if (!item.isInFlight() && !(newOnly && item.isRetained())) {
                final int packetId = packetIds.get(next++);
                queue.items.set(i, item.withPacketId(packetId));
                read.add(((Message) item.getPayload()).withPacketId(packetId));
            }
        }
        return read.build();
    }

    /**
     * A message that leaves the queue gives its id back to the pool it came from.
     */
    private static void release(final QueueEntryItem item) {
        final Message message = (Message) item.getPayload();
        if (message.getIdGenerator() != null) {
            message.getIdGenerator().release(message.getUniqueId());
        }
    }

    /**
     * Changes or reads one queue while no other thread does; a queue left empty is dropped.
     */
    @SuppressWarnings("unchecked")
    private <T> T apply(final String queueId, final Function<ClientQueue, T> operation) {
        final Object[] result = new Object[1];
        queues.compute(queueId, (id, held) -> {
            final ClientQueue queue = held == null ? new ClientQueue() : held;
            result[0] = operation.apply(queue);
            return queue.isEmpty() ? null : queue;
        });
        return (T) result[0];
    }

    private Filter clock() {
        return new Filter(ImmutableMap.of(nodeId, System.nanoTime()));
    }

    private void replicate(final String queueId, final Request request) {
        for (final String replica : clusterConfig.getReplicas(queueId, replicaCount)) {
            send(request, replica);
        }
    }

    private void send(final Request request, final String node) {
        Futures.addCallback(communicationService.openQueue(request, node, Void.class)
                .transform(new RetryRequestFactory<Void, Request>(Void.class).get()), new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable final Void result) {
            }

            @Override
            public void onFailure(final Throwable t) {
                log.warn("{} could not be sent to node {}.", request.getName(), node, t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * One queue: its messages in order and, for a shared queue, the node that reads each message in
     * flight.
     */
    private static final class ClientQueue {

        private final List<QueueEntryItem> items = new ArrayList<>();
        private final Map<Long, String> sharedInFlight = new HashMap<>();
        private boolean shared;
        private int limit = DEFAULT_LIMIT;

        private boolean isEmpty() {
            return items.isEmpty() && sharedInFlight.isEmpty() && limit == DEFAULT_LIMIT;
        }

        private boolean removePacket(final int packetId) {
            return removeIf(item -> item.getPacketId() == packetId);
        }

        private boolean removeShared(final long messageId) {
            sharedInFlight.remove(messageId);
            return removeIf(item -> ((Message) item.getPayload()).getMessageId() == messageId);
        }

        private boolean pubrel(final int packetId) {
            items.replaceAll(item -> item.getPacketId() == packetId ? item.withPubrel(true) : item);
            return true;
        }

        private boolean removeIf(final Predicate<QueueEntryItem> condition) {
            boolean removed = false;
            for (final Iterator<QueueEntryItem> iterator = items.iterator(); iterator.hasNext(); ) {
                final QueueEntryItem item = iterator.next();
                if (condition.test(item)) {
                    release(item);
                    iterator.remove();
                    removed = true;
                }
            }
            return removed;
        }
    }
}
