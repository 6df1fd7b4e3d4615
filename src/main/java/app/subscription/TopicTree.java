package app.subscription;

import annotation.Nullable;
import app.messages.TopicRemoval;
import app.services.TopicWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import mqtt.message.Qos;

/**
 * The writes to the topic tree. The owner of a topic's prefix applies a write and sends it to the
 * replicas of the prefix; its future completes when they have acknowledged. A replica applies the
 * replicated writes at once.
 */
public interface TopicTree {

    ListenableFuture<Void> addTopic(String clientId, String topic, Qos qos, @Nullable String sharedGroup);

    /**
     * Adds a subscription that is not shared.
     */
    ListenableFuture<Void> addSingleTopic(String clientId, String topic, Qos qos);

    /**
     * @return for each topic, in order, whether the client had no subscription to it yet (false: one
     * was replaced).
     */
    ListenableFuture<ImmutableList<Boolean>> addTopics(String clientId, ImmutableList<TopicWrapper> topics);

    ListenableFuture<Void> removeTopics(String clientId, ImmutableList<TopicRemoval> topics);

    void replicateAddTopics(String clientId, ImmutableList<TopicWrapper> topics);

    void replicateRemoveTopics(String clientId, ImmutableList<TopicRemoval> topics);
}
