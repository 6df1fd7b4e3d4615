/*
 * Immutable carrier for a queue id, a single long message id and a Guava ImmutableIntArray of
 * further ids, exposed through getters and keyed by the queue id.
 */
package app.request2;

import annotation.NotNull2;
import com.google.common.primitives.ImmutableIntArray;
import request.KeyedRequest;

public class NewMessagesRequest
  implements KeyedRequest
{
  @NotNull2 private final String queueId;
  private final long messageId;
  /**
   * ImmutableIntArray stores primitive ints without boxing and cannot be changed once built, so
   * getMessageIds can return it directly without letting callers alter this request; note these
   * ids are int while the single messageId is a long.
   */
  @NotNull2 private final ImmutableIntArray messageIds;
  
  public NewMessagesRequest(@NotNull2 String queueId, long messageId, @NotNull2 ImmutableIntArray messageIds)
  {
    this.queueId = queueId;
    this.messageId = messageId;
    this.messageIds = messageIds;
  }
  
  @NotNull2
  public String getQueueId()
  {
    return queueId;
  }
  
  public long getMessageId()
  {
    return messageId;
  }
  
  @NotNull2
  public ImmutableIntArray getMessageIds()
  {
    return messageIds;
  }
  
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
    return "NewMessagesRequest";
  }
}
