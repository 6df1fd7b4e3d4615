package replication;

import annotation.NotNull;
import annotation.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.ListenableFuture;
import filter.Filter;

/**
 * The copy of client queues on the replicas of their keys: each change that the owner made is
 * applied in the order it arrives.
 */
public interface ReplicationService {

    /**
     * The owner sent the first new messages of the queue to the client with these packet ids.
     */
    @NotNull
    ListenableFuture<Void> replicateReadNew(@NotNull String queueId, boolean newOnly, @NotNull ImmutableIntArray packetIds,
                                            @NotNull ImmutableList<String> topics, @NotNull ImmutableList<String> filters,
                                            @NotNull Filter clock, @Nullable String group);

    /**
     * The message sent with the packet id left the queue.
     */
    @NotNull
    ListenableFuture<Void> replicateRemove(@NotNull String queueId, int packetId, @NotNull String group, @NotNull Filter clock);

    /**
     * The client received the message sent with the packet id and waits for its PUBREL.
     */
    @NotNull
    ListenableFuture<Void> replicatePubrel(@NotNull String queueId, int packetId, @Nullable String group, @NotNull Filter clock);

    @NotNull
    ListenableFuture<Void> replicateRemoveAllQos0Messages(@NotNull String queueId, boolean shared, @NotNull Filter clock);

    /**
     * A message of a shared queue, named by its message id, was delivered.
     */
    @NotNull
    ListenableFuture<Void> replicateSharedRemove(@NotNull String queueId, @NotNull String marker, @NotNull Filter clock);

    /**
     * A message of a shared queue, named by its message id, is to be delivered again.
     */
    @NotNull
    ListenableFuture<Void> replicateRemoveInFlightMarker(@NotNull String queueId, @NotNull String marker, @NotNull Filter clock);

    /**
     * The queue as a whole, copied from another node; it replaces what this node held.
     *
     * @return true once it is held.
     */
    @NotNull
    ListenableFuture<Boolean> put(@NotNull String queueId, @NotNull String clientId, @NotNull ImmutableList<QueueEntryItem> items,
                                  int limit, @NotNull Filter clock);
}
