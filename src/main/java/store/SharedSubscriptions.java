package store;

import annotation.Nullable;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

/**
 * Reads shared subscriptions out of subscription topics: a client that subscribes to
 * {@code $share/group/filter} shares the messages of {@code filter} with the other members of
 * {@code group}.
 */
@LazySingleton
public class SharedSubscriptions {

    private static final String PREFIX = "$share/";

    /**
     * @return the group and topic filter of a shared subscription topic, or null if the topic is not
     * one (a shared topic needs a group and a filter, and the group has no wildcard).
     */
    @Nullable
    public SharedSubscription getSharedSubscription(final String topic) {
        if (!topic.startsWith(PREFIX)) {
            return null;
        }
        final int slash = topic.indexOf('/', PREFIX.length());
        if (slash <= PREFIX.length() || slash == topic.length() - 1) {
            return null;
        }
        final String group = topic.substring(PREFIX.length(), slash);
        if (group.contains("+") || group.contains("#")) {
            return null;
        }
        return new SharedSubscription(group, topic.substring(slash + 1));
    }

    /**
     * A shared subscription: the group that shares it and the topic filter that it subscribes to.
     */
    public static class SharedSubscription {

        private final String group;
        private final String topic;

        SharedSubscription(final String group, final String topic) {
            this.group = group;
            this.topic = topic;
        }

        public String getGroup() {
            return group;
        }

        public String getTopic() {
            return topic;
        }
    }
}
