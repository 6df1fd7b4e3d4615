/*
 * Holds only a subscription string and, like PublishAvailableRequest, implements plain Request, so
 * it exposes no getKey, just the subscription and a fixed name.
 */
package app.request2;

import annotation.NotNull2;
import request.Request;

public class SharedPublishAvailableRequest implements Request
{
  @NotNull2 private final String subscription;
  
  public SharedPublishAvailableRequest(@NotNull2 String subscription)
  {
    this.subscription = subscription;
  }
  
  @NotNull2
  public String getSubscription()
  {
    return subscription;
  }
  
  @Override
  @NotNull2
  public String getName()
  {
    return "SharedPublishAvailableRequest";
  }
}
