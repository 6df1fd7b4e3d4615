package publish;

import com.google.common.collect.ImmutableList;

/**
 * One subscriber of a message in a batched publish: its client id (the topic of the entry), the
 * QoS of its subscription (the batch size), whether the retain flag is kept as published (ordered)
 * and its subscription identifiers.
 */
public class PublishMessage {

    private final String topic;
    private final int batchSize;
    private final boolean ordered;
    private final ImmutableList<Integer> subscriptionIds;

    public PublishMessage(final String topic, final int batchSize, final boolean ordered,
                          final ImmutableList<Integer> subscriptionIds) {
        this.topic = topic;
        this.batchSize = batchSize;
        this.ordered = ordered;
        this.subscriptionIds = subscriptionIds;
    }

    public String getTopic() {
        return topic;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public ImmutableList<Integer> getSubscriptionIds() {
        return subscriptionIds;
    }
}
