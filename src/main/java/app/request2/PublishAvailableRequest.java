/*
 * Holds only a queue id and implements plain Request rather than KeyedRequest, so it exposes no
 * getKey, just the queue id and a fixed name.
 */
package app.request2;

import annotation.NotNull2;
import request.Request;

public class PublishAvailableRequest implements Request
{
  @NotNull2 private final String queueId;
  
  public PublishAvailableRequest(@NotNull2 String queueId)
  {
    this.queueId = queueId;
  }
  
  @NotNull2
  public String getQueueId()
  {
    return queueId;
  }
  
  @Override
  @NotNull2
  public String getName()
  {
    return "PublishAvailableRequest";
  }
}
