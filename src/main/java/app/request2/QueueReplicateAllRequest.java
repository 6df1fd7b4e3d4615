/*
 * Wraps a Guava ImmutableSet of QueueEntry values as a ReplicateRequest. It has no queue id and no
 * getKey, only the set and a fixed name.
 */
package app.request2;

import annotation.NotNull2;
import com.google.common.collect.ImmutableSet;
import queue.QueueEntry;
import request.ReplicateRequest;

public class QueueReplicateAllRequest implements ReplicateRequest
{
  /**
   * A Guava ImmutableSet keeps each equal entry once and cannot be changed, so getEntries returns
   * it without copying.
   */
  @NotNull2 private final ImmutableSet<QueueEntry> entries;
  
  public QueueReplicateAllRequest(@NotNull2 ImmutableSet<QueueEntry> entries)
  {
    this.entries = entries;
  }
  
  @NotNull2
  public ImmutableSet<QueueEntry> getEntries()
  {
    return entries;
  }
  
  @Override
  @NotNull2
  public String getName()
  {
    return "QueueReplicateAllRequest";
  }
}
