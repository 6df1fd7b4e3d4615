package client;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import entry.SessionEntry;
import topic.Account;

/**
 * Subscribes clients to topics and unsubscribes them: their own subscriptions on the owner of their
 * client id, and the topic tree on the owners of the topics.
 */
public interface ClientService {

    /**
     * @return one entry a subscription, in their order, with the quality of service granted.
     */
    ListenableFuture<ImmutableList<SessionEntry>> subscribe(String clientId, ImmutableList<Account> subscriptions);

    ListenableFuture<Void> unsubscribe(String clientId, ImmutableList<String> topics);

    /**
     * Subscribes the client as if it had sent the subscription itself.
     */
    ListenableFuture<ImmutableList<SessionEntry>> addSubscription(String clientId, Account subscription);

    ListenableFuture<Void> unsubscribe(String clientId, String topic);
}
