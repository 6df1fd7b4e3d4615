/*
 * Immutable bundle for one Message plus its queue id, retained and shared flags, a long expiry, a
 * ReplicationTarget and a Filter. All seven values are set together by the single constructor, and
 * the request is keyed by the queue id.
 */
package app.request2;

import annotation.NotNull2;
import filter.Filter;
import message.Message;
import replication.Replication.ReplicationTarget;
import request.KeyedRequest;

public class QueueAddReplicationRequest implements KeyedRequest
{
  public QueueAddReplicationRequest(@NotNull2 String queueId, boolean retained, @NotNull2 Message message, long expiry, @NotNull2 ReplicationTarget target, @NotNull2 Filter filter, boolean shared) {
    // The assignments run in a different order from the parameters, but each writes its own final
    // field, so the order has no effect; the queueId field declaration trails the constructor on
    // this same line.
    this.retained = retained; this.queueId = queueId; this.message = message; this.expiry = expiry; this.target = target; this.filter = filter; this.shared = shared; } @NotNull2 private final String queueId;
  private final boolean retained;
  @NotNull2 private final Message message;
  private final long expiry;
  @NotNull2 private final ReplicationTarget target;
  @NotNull2 private final Filter filter;
  private final boolean shared;
  
  @NotNull2
  public String getQueueId() { return queueId; }
  

  
  public boolean isRetained() { return retained; }
  

  
  @NotNull2
  public Message getMessage() { return message; }
  

  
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
  
  /**
   * Only queueId feeds the key, so the message, target, filter and flags never change it.
   */
  @Override
  @NotNull2
  public String getKey() {
    return queueId;
  }
  
  @Override
  @NotNull2
  public String getName() {
    return "QueueAddReplicationRequest";
  }
}
