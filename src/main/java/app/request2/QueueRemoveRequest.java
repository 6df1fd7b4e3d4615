/*
 * Immutable request naming a queue id and an int packet id, keyed by the queue id. It has the
 * first two fields of QueueRemoveReplicationRequest, without the group and the Filter.
 */
package app.request2;

import annotation.NotNull2;
import request.KeyedRequest;

public class QueueRemoveRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  private final int packetId;
  
  public QueueRemoveRequest(@NotNull2 String queueId, int packetId)
  {
    this.queueId = queueId;
    this.packetId = packetId;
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
    return "QueueRemoveRequest";
  }
}
