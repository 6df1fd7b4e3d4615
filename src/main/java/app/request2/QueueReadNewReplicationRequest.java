/*
 * Immutable request for a queue id, holding a newOnly flag, a Guava ImmutableIntArray of ids, two
 * ImmutableLists of strings named topics and filters, a Filter named options and an optional
 * group. One constructor sets all seven values, and the request is keyed by the queue id.
 */
package app.request2;

import annotation.NotNull2;
import annotation.Nullable2;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import filter.Filter;
import request.KeyedRequest;

public class QueueReadNewReplicationRequest implements KeyedRequest
{
  @NotNull2 private final String queueId;
  private final boolean newOnly;
  /**
   * These three Guava collections cannot be modified after they are built, so their getters can
   * return them directly without giving callers a way to change this request.
   */
  @NotNull2 private final ImmutableIntArray messageIds;
  @NotNull2 private final ImmutableList<String> topics;
  @NotNull2 private final ImmutableList<String> filters;
  @NotNull2 private final Filter options;
  /**
   * May be null; getGroup passes that null straight through.
   */
  @Nullable2 private final String group;
  
  public QueueReadNewReplicationRequest(@NotNull2 String queueId, boolean newOnly, @NotNull2 ImmutableIntArray messageIds, @NotNull2 ImmutableList<String> topics, @NotNull2 ImmutableList<String> filters,
                                        @NotNull2 Filter options, @Nullable2 String group)
  {
    this.queueId = queueId;
    this.newOnly = newOnly;
    this.messageIds = messageIds;
    this.topics = topics;
    this.filters = filters;
    this.options = options;
    this.group = group;
  }
  
  public boolean isNewOnly() { return newOnly; }
  
  public @NotNull2 String getQueueId() { return queueId; }
  
  public @NotNull2 ImmutableIntArray getMessageIds() { return messageIds; }
  
  public @NotNull2 ImmutableList<String> getTopics() { return topics; }
  
  public @NotNull2 ImmutableList<String> getFilters() { return filters; }
  
  public @NotNull2 Filter getOptions() { return options; }
  
  public @Nullable2 String getGroup() { return group; }
  
  @Override
  public @NotNull2 String getKey() {
    return queueId;
  }
  
  @Override
  public @NotNull2 String getName() {
    return "QueueReadNewReplicationRequest";
  }
}
