/*
 * Immutable record of a queue id, a shared flag and a Filter, keyed by the queue id. The
 * constructor takes the three values in field order and stores them unchanged.
 */
package app.request2;

import annotation.NotNull2;
import filter.Filter;
import request.KeyedRequest;

public class QueueClearReplicationRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  private final boolean shared;
  @NotNull2 private final Filter filter;
  
  public QueueClearReplicationRequest(@NotNull2 String queueId, boolean shared, @NotNull2 Filter filter)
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
   * getKey and getQueueId read the same final field, so one instance always reports one key.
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
    return "QueueClearReplicationRequest";
  }
}
