package subscription;

import annotation.Nullable;

/**
 * Which subscriptions a search of every client's subscriptions takes: those with the given topic
 * filter (a shared one written {@code $share/group/filter}), or all of them.
 */
public class SubscriptionFilter {

    private final @Nullable String topic;

    /**
     * @param topic the topic filter of the subscriptions to find; null finds every subscription.
     */
    public SubscriptionFilter(@Nullable final String topic) {
        this.topic = topic;
    }

    /**
     * @return whether a subscription with this topic filter is taken.
     */
    public boolean matches(final String subscriptionTopic) {
        return topic == null || topic.equals(subscriptionTopic);
    }
}
