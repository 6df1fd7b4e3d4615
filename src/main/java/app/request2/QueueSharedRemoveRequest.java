/*
 * Immutable pairing of a queue id with a subscription string, both required, keyed by the queue
 * id.
 */
package app.request2;

import annotation.NotNull2;
import request.KeyedRequest;

public class QueueSharedRemoveRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  @NotNull2 private final String subscription;
  
  public QueueSharedRemoveRequest(@NotNull2 String queueId, @NotNull2 String subscription)
  {
    this.queueId = queueId;
    this.subscription = subscription;
  }
  
  @NotNull2
  public String getQueueId()
  {
    return queueId;
  }
  
  @NotNull2
  public String getSubscription()
  {
    return subscription;
  }
  
  /**
   * Only queueId feeds the key; the subscription is read only through getSubscription.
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
    return "QueueSharedRemoveRequest";
  }
}
