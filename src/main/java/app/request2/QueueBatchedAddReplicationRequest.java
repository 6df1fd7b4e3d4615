/*
 * Batched form of QueueAddReplicationRequest, with the same queue id, retained and shared flags,
 * expiry, ReplicationTarget and Filter, but carrying a List of messages instead of a single
 * Message; it is keyed by the queue id.
 */
package app.request2;

import annotation.NotNull2;
import filter.Filter;
import java.util.List;
import message.Message;
import replication.Replication.ReplicationTarget;
import request.KeyedRequest;

public class QueueBatchedAddReplicationRequest implements KeyedRequest
{
  public QueueBatchedAddReplicationRequest(@NotNull2 String queueId, boolean retained, @NotNull2 List<Message> messages, long expiry, @NotNull2 ReplicationTarget target, @NotNull2 Filter filter, boolean shared) {
    // The messages list is kept as the very reference passed in, without a copy, so any later
    // change the caller makes to that list shows through getMessages.
    this.retained = retained; this.queueId = queueId; this.messages = messages; this.expiry = expiry; this.target = target; this.filter = filter; this.shared = shared; } @NotNull2 private final String queueId;
  private final boolean retained;
  @NotNull2 private final List<Message> messages;
  private final long expiry;
  @NotNull2 private final ReplicationTarget target;
  @NotNull2 private final Filter filter;
  private final boolean shared;
  
  @NotNull2
  public String getQueueId() { return queueId; }
  

  
  public boolean isRetained() { return retained; }
  

  
  /**
   * An empty list is accepted, since nothing here checks its size.
   */
  @NotNull2
  public List<Message> getMessages() { return messages; }
  

  
  public long getExpiry() { return expiry; }
  

  
  @NotNull2
  public ReplicationTarget getTarget() { return target; }
  
  public boolean isShared() {
    return shared;
  }
  
  @NotNull2
  public Filter getFilter() {
    return filter;
  }
  
  @Override
  @NotNull2
  public String getKey() {
    return queueId;
  }
  
  @Override
  @NotNull2
  public String getName() {
    return "QueueBatchedAddReplicationRequest";
  }
}
