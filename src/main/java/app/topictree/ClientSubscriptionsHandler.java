/*
 * Adds a set of subscription records to the shared SubscriptionStore, one topic-tree task per
 * record. Each record is submitted to the TopicTreeManager under its own topic, and the task body
 * writes the record into the store. The futures of all submissions are combined and passed to the
 * inherited sendResponse, which answers the caller.
 */
package app.topictree;

import annotation.NotNull;
import app.futures.FutureUtils;
import topic.TopicTreeFactory;
import topic.TopicTreeManager;
import app.request.RequestReceiver;
import app.request.ResponseSender;
import app.subscription.SubscriptionRecord;
import app.subscription.SubscriptionStore;
import app.topictree.request.ClientSubscriptionsRequest;
import response.ResponseListener;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;

import javax.inject.Inject;

public class ClientSubscriptionsHandler extends ResponseSender implements RequestReceiver<ClientSubscriptionsRequest> {

    private final TopicTreeManager topicTree;

    private final SubscriptionStore sharedStore;

    @Inject
    public ClientSubscriptionsHandler(final TopicTreeFactory topicTreeFactory, final SubscriptionStore sharedStore) {
        // Shares the one manager of the factory with every other topic-tree writer.
        this.topicTree = topicTreeFactory.getTopicTreeManager();
        this.sharedStore = sharedStore;
    }

    @Override
    public void receive(final @NotNull ClientSubscriptionsRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // Unlike most handlers here, this one runs no null checks first, so a null request fails
        // at this call.
        final ImmutableSet<SubscriptionRecord> subscriptions = request.getSubscriptions();

        final ImmutableList.Builder<ListenableFuture<Void>> list = ImmutableList.builder();

        for (final SubscriptionRecord subscription : subscriptions) {
            list.add(topicTree.submit(subscription.getTopic(), new TopicTreeFactory.TreeTask<Void>() {
                @Override
                public Void doTask(int ownerLevelCount, ImmutableList<Integer> ownerTree, int level) {
                    sharedStore.addSubscription(subscription, subscription.getTopic());
                    return null;
                }
            }));
        }

        // The combined future depends on every submitted task, so the reply covers all records in
        // the set.
        sendResponse(FutureUtils.allOf(list.build()), response, request.getName());
    }

}
