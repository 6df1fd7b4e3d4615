/*
 * Immutable single-message add for one queue, holding the queue id, the Message and retained,
 * persistent and shared flags, all fixed by the constructor and keyed by the queue id.
 */
package app.request2;

import annotation.NotNull2;
import message.Message;
import request.KeyedRequest;

public class QueueAddRequest implements KeyedRequest
{
  public QueueAddRequest(@NotNull2 String queueId, boolean retained, @NotNull2 Message message, boolean persistent, boolean shared) {
    // The constructor stores each reference as given and checks nothing, so the NotNull2 markers
    // record what callers must supply rather than anything this constructor enforces.
    this.retained = retained; this.queueId = queueId; this.message = message; this.persistent = persistent; this.shared = shared; } @NotNull2 private final String queueId;
  private final boolean retained;
  @NotNull2 private final Message message;
  private final boolean persistent;
  private final boolean shared;
  
  @NotNull2
  public String getQueueId() { return queueId; }
  

  
  public boolean isRetained() { return retained; }
  

  
  @NotNull2
  public Message getMessage() { return message; }
  

  
  public boolean isPersistent() { return persistent; }
  
  public boolean isShared() {
    return shared;
  }
  
  @Override
  @NotNull2
  public String getKey() {
    return queueId;
  }
  
  @Override
  @NotNull2
  public String getName() {
    return "QueueAddRequest";
  }
}
