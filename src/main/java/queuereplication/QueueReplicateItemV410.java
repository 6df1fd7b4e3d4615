package queuereplication;

import annotation.NotNull;
import com.google.common.collect.ImmutableList;
import queue.QueueEntry;
import replication.QueueEntryItem;

/**
 * A client queue as nodes of 4.1.0 and 4.1.1 take it in a bulk copy: its id, its client, its
 * entries in order and its limit.
 */
public class QueueReplicateItemV410 {

    private final @NotNull String queueId;
    private final @NotNull String clientId;
    private final @NotNull ImmutableList<QueueEntryItem> items;
    private final int limit;

    public QueueReplicateItemV410(@NotNull final QueueEntry entry) {
        this.queueId = entry.getQueueId();
        this.clientId = entry.getClientId();
        this.items = entry.getItems();
        this.limit = entry.getLimit();
    }
}
