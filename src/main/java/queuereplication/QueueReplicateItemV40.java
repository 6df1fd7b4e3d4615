package queuereplication;

import annotation.NotNull;
import com.google.common.collect.ImmutableList;
import message.Message;
import queue.QueueEntry;
import replication.QueueEntryItem;

/**
 * A client queue as nodes before 4.1.0 take it in a bulk copy: its id, its client and its messages
 * in order.
 */
public class QueueReplicateItemV40 {

    private final @NotNull String queueId;
    private final @NotNull String clientId;
    private final @NotNull ImmutableList<Message> messages;

    public QueueReplicateItemV40(@NotNull final QueueEntry entry) {
        this.queueId = entry.getQueueId();
        this.clientId = entry.getClientId();
        this.messages = entry.getItems().stream().map(QueueEntryItem::getPayload).filter(Message.class::isInstance)
                .map(Message.class::cast).collect(ImmutableList.toImmutableList());
    }
}
