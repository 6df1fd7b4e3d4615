/*
 * Immutable request holding a queue id, a shared flag and a Filter, keyed by the queue id. It
 * carries the same three fields, in the same constructor order, as QueueClearReplicationRequest.
 */
package app.request2;

import annotation.NotNull2;
import filter.Filter;
import request.KeyedRequest;

public class QueueRemoveAllQos0MessageReplicationRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  private final boolean shared;
  @NotNull2 private final Filter filter;
  
  public QueueRemoveAllQos0MessageReplicationRequest(@NotNull2 String queueId, boolean shared, @NotNull2 Filter filter)
  {
    this.queueId = queueId;
    this.shared = shared;
    this.filter = filter;
  }
  
  @NotNull2
  public String getQueueId()
  {
    return queueId;
  }
  
  public boolean isShared()
  {
    return shared;
  }
  
  @NotNull2
  public Filter getFilter()
  {
    return filter;
  }
  
  /**
   * The key comes from queueId alone, so neither the shared flag nor the filter changes it.
   */
  @Override
  @NotNull2
  public String getKey()
  {
    return queueId;
  }
  
  @Override
  @NotNull2
  public String getName()
  {
    return "QueueRemoveAllQos0MessageReplicationRequest";
  }
}
