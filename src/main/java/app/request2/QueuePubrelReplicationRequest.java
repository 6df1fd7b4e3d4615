/*
 * Immutable request holding a queue id, an int packet id, an optional group string and a Filter,
 * keyed by the queue id.
 */
package app.request2;

import annotation.NotNull2;
import annotation.Nullable2;
import filter.Filter;
import request.KeyedRequest;

public class QueuePubrelReplicationRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  private final int packetId;
  /**
   * The only field here that may be null, so callers of getGroup must handle a missing group,
   * unlike the NotNull2 group in QueueRemoveReplicationRequest.
   */
  @Nullable2 private final String group;
  @NotNull2 private final Filter filter;
  
  public QueuePubrelReplicationRequest(@NotNull2 String queueId, int packetId, @Nullable2 String group, @NotNull2 Filter filter)
  {
    this.queueId = queueId;
    this.packetId = packetId;
    this.group = group;
    this.filter = filter;
  }
  
  @NotNull2
  public String getQueueId()
  {
    return queueId;
  }
  
  public int getPacketId()
  {
    return packetId;
  }
  
  @Nullable2
  public String getGroup()
  {
    return group;
  }
  
  @NotNull2
  public Filter getFilter()
  {
    return filter;
  }
  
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
    return "QueuePubrelReplicationRequest";
  }
}
