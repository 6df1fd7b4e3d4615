/*
 * Immutable request for a queue id, a subscription string and a Filter, keyed by the queue id. It
 * adds the Filter to the two strings held by QueueSharedRemoveRequest.
 */
package app.request2;

import annotation.NotNull2;
import filter.Filter;
import request.KeyedRequest;

public class QueueSharedRemoveReplicationRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  @NotNull2 private final String subscription;
  @NotNull2 private final Filter filter;
  
  public QueueSharedRemoveReplicationRequest(@NotNull2 String queueId, @NotNull2 String subscription, @NotNull2 Filter filter)
  {
    this.queueId = queueId;
    this.subscription = subscription;
    this.filter = filter;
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
  
  @NotNull2
  public Filter getFilter()
  {
    return filter;
  }
  
  /**
   * The subscription is not part of the key, so requests for different subscriptions on one queue
   * share the same key.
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
    return "QueueSharedRemoveReplicationRequest";
  }
}
