package client.model;

import annotation.Nullable;
import com.google.common.collect.ImmutableList;
import queue.MessageQueueConfig;
import topic.Account;

/**
 * The answer of the node that owns a client's session to the lookup of the client detail view.
 */
public class ClientDetailSessionWrapper {

    @Nullable
    private final ClientSession session;
    @Nullable
    private final MessageQueueConfig queueConfig;
    private final ImmutableList<Account> subscriptions;

    public ClientDetailSessionWrapper(@Nullable final ClientSession session, @Nullable final MessageQueueConfig queueConfig,
                                      final ImmutableList<Account> subscriptions) {
        this.session = session;
        this.queueConfig = queueConfig;
        this.subscriptions = subscriptions;
    }

    /**
     * @return the session; null if the client has none.
     */
    @Nullable
    public ClientSession getSession() {
        return session;
    }

    /**
     * @return the limit of the client's queue; null if the client has no session.
     */
    @Nullable
    public MessageQueueConfig getQueueConfig() {
        return queueConfig;
    }

    /**
     * @return the client's subscriptions.
     */
    public ImmutableList<Account> getSubscriptions() {
        return subscriptions;
    }
}
