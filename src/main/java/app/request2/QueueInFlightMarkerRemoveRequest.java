/*
 * Pairs a queue id with a marker id, both required strings, in an immutable request keyed by the
 * queue id rather than the marker id.
 */
package app.request2;

import annotation.NotNull2;
import request.KeyedRequest;

public class QueueInFlightMarkerRemoveRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  @NotNull2 private final String markerId;
  
  public QueueInFlightMarkerRemoveRequest(@NotNull2 String queueId, @NotNull2 String markerId)
  {
    this.queueId = queueId;
    this.markerId = markerId;
  }
  
  @NotNull2
  public String getQueueId()
  {
    return queueId;
  }
  
  @NotNull2
  public String getMarkerId()
  {
    return markerId;
  }
  
  /**
   * Two requests for different markers on the same queue share a key, because only queueId feeds
   * it.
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
    return "QueueInFlightMarkerRemoveRequest";
  }
}
