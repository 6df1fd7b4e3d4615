/*
 * Immutable batch add for one queue, holding the queue id, a retained flag, a List of messages and
 * a persistent flag, keyed by the queue id. Unlike QueueAddRequest, it carries no shared flag.
 */
package app.request2;

import annotation.NotNull2;
import java.util.List;
import message.Message;
import request.KeyedRequest;

public class QueueBatchedAddRequest implements KeyedRequest
{
  public QueueBatchedAddRequest(@NotNull2 String queueId, boolean retained, @NotNull2 List<Message> messages, boolean persistent) {
    // getMessages returns the same list object the caller supplied, so any change made to it after
    // construction shows through this request.
    this.retained = retained; this.queueId = queueId; this.messages = messages; this.persistent = persistent; } @NotNull2 private final String queueId;
  private final boolean retained;
  @NotNull2 private final List<Message> messages;
  private final boolean persistent;
  
  @NotNull2
  public String getQueueId() { return queueId; }
  

  
  public boolean isRetained() { return retained; }
  

  
  @NotNull2
  public List<Message> getMessages() { return messages; }
  

  
  public boolean isPersistent() { return persistent; }
  
  @Override
  @NotNull2
  public String getKey() {
    return queueId;
  }
  
  @Override
  @NotNull2
  public String getName() {
    return "QueueBatchedAddRequest";
  }
}
