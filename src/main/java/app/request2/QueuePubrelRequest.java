/*
 * Immutable request for a queue id and an int packet id, with an optional Boolean acknowledged
 * flag, keyed by the queue id. Two constructors let callers leave the flag out.
 */
package app.request2;

import annotation.NotNull2;
import annotation.Nullable2;
import request.KeyedRequest;

public class QueuePubrelRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  private final int packetId;
  /**
   * Boxed so it can hold three states: null when the two-argument constructor is used or null is
   * passed, otherwise true or false. Unboxing a null result of getAcknowledged into a boolean
   * throws NullPointerException.
   */
  @Nullable2 private final Boolean acknowledged;
  
  public QueuePubrelRequest(@NotNull2 String queueId, int packetId)
  {
    this.queueId = queueId;
    this.packetId = packetId;
    acknowledged = null;
  }
  
  public QueuePubrelRequest(@NotNull2 String queueId, int packetId, @Nullable2 Boolean acknowledged)
  {
    this.queueId = queueId;
    this.packetId = packetId;
    this.acknowledged = acknowledged;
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
  public Boolean getAcknowledged()
  {
    return acknowledged;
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
    return "QueuePubrelRequest";
  }
}
