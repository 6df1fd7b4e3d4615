package queue;

import annotation.NotNull;
import com.google.common.collect.ImmutableList;
import filter.Filter;
import replication.QueueEntryItem;

/**
 * A whole client queue as it is copied to another node.
 */
public class QueueEntry {

    private final @NotNull String queueId;
    private final @NotNull String clientId;
    private final @NotNull ImmutableList<QueueEntryItem> items;
    private final int limit;
    private final @NotNull Filter options;
    private boolean local;

    /**
     * @param limit   the most messages the queue holds.
     * @param options the vector clock of the copy.
     */
    public QueueEntry(@NotNull final String queueId, @NotNull final String clientId, @NotNull final ImmutableList<QueueEntryItem> items,
                      final int limit, @NotNull final Filter options) {
        this.queueId = queueId;
        this.clientId = clientId;
        this.items = items;
        this.limit = limit;
        this.options = options;
    }

    @NotNull
    public String getKey() {
        return queueId;
    }

    @NotNull
    public String getQueueId() {
        return queueId;
    }

    @NotNull
    public String getClientId() {
        return clientId;
    }

    @NotNull
    public ImmutableList<QueueEntryItem> getItems() {
        return items;
    }

    public int getLimit() {
        return limit;
    }

    @NotNull
    public Filter getOptions() {
        return options;
    }

    /**
     * Whether the node that copies the queue owns its key.
     */
    public void setLocal(final boolean local) {
        this.local = local;
    }
}
