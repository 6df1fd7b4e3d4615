/*
 * Immutable request for a queue id, a marker id and a Filter, all required. It holds the same two
 * ids as QueueInFlightMarkerRemoveRequest plus the Filter and is keyed by the queue id.
 */
package app.request2;

import annotation.NotNull2;
import filter.Filter;
import request.KeyedRequest;

public class QueueRemoveInFlightMarkerReplicationRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  @NotNull2 private final String markerId;
  @NotNull2 private final Filter filter;
  
  public QueueRemoveInFlightMarkerReplicationRequest(@NotNull2 String queueId, @NotNull2 String markerId, @NotNull2 Filter filter)
  {
    this.queueId = queueId;
    this.markerId = markerId;
    this.filter = filter;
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
  
  @NotNull2
  public Filter getFilter()
  {
    return filter;
  }
  
  /**
   * The marker id and the filter take no part in the key.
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
    return "QueueRemoveInFlightMarkerReplicationRequest";
  }
}
