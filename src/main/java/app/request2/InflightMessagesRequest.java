/*
 * Immutable holder for a queue id, a long message id and an int limit, keyed by the queue id.
 * Every value is fixed once in the constructor and read back unchanged through its getter.
 */
package app.request2;

import annotation.NotNull2;
import request.KeyedRequest;

public class InflightMessagesRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  
  private final long messageId;
  
  private final int limit;
  
  public InflightMessagesRequest(@NotNull2 String queueId, long messageId, int limit)
  {
    this.queueId = queueId;
    this.messageId = messageId;
    this.limit = limit;
  }
  
  @NotNull2
  public String getQueueId()
  {
    return queueId;
  }
  
  public long getMessageId()
  {
    return messageId;
  }
  
  public int getLimit()
  {
    return limit;
  }
  
  /**
   * Returns the same final field as getQueueId, so for one instance the key and the queue id can
   * never differ.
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
    return "InflightMessagesRequest";
  }
}
