package app.topictree.request;

import com.google.common.collect.ImmutableList;

/**
 * The answer to a {@link TopicBatchAddRequest}: for each topic, in the order of the request, whether
 * the client had no subscription to it yet (false: one was replaced).
 */
public class BatchAddResult {

    private final ImmutableList<Boolean> newSubscriptions;

    public BatchAddResult(final ImmutableList<Boolean> newSubscriptions) {
        this.newSubscriptions = newSubscriptions;
    }

    public ImmutableList<Boolean> getNewSubscriptions() {
        return newSubscriptions;
    }
}
