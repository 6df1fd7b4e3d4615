/*
 * Immutable request for a subscription string, a long message id and an int limit, with the same
 * id and limit fields as InflightMessagesRequest.
 */
package app.request2;

import annotation.NotNull2;
import request.KeyedRequest;

public class SharedMessagesRequest implements KeyedRequest
{
  @NotNull2 private final String subscription;
  private final long messageId;
  private final int limit;
  
  public SharedMessagesRequest(@NotNull2 String subscription, long messageId, int limit)
  {
    this.subscription = subscription;
    this.messageId = messageId;
    this.limit = limit;
  }
  
  @NotNull2
  public String getSubscription()
  {
    return subscription;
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
   * Unlike the queue-based requests beside it, this one is keyed by the subscription string, since
   * the class holds no queue id.
   */
  @Override
  @NotNull2
  public String getKey()
  {
    return subscription;
  }
  
  @Override
  @NotNull2
  public String getName()
  {
    return "SharedMessagesRequest";
  }
}
