/*
 * Immutable request for a queue id, an int packet id, a group string and a Filter, keyed by the
 * queue id.
 */
package app.request2;

import annotation.NotNull2;
import filter.Filter;
import request.KeyedRequest;

public class QueueRemoveReplicationRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  private final int packetId;
  /**
   * Marked NotNull2 here, whereas the group in QueuePubrelReplicationRequest is Nullable2; the
   * constructor itself stores whatever it receives without checking.
   */
  @NotNull2 private final String group;
  @NotNull2 private final Filter filter;
  
  public QueueRemoveReplicationRequest(@NotNull2 String queueId, int packetId, @NotNull2 String group, @NotNull2 Filter filter)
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
  
  @NotNull2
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
    return "QueueRemoveReplicationRequest";
  }
}
