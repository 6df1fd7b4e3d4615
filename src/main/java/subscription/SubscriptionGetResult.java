package subscription;

import com.google.common.collect.ImmutableSet;
import topic.Account;

/**
 * The subscriptions that one client holds, as the node that answers knows them.
 */
public class SubscriptionGetResult {

    private final ImmutableSet<Account> subscriptions;

    public SubscriptionGetResult(final ImmutableSet<Account> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public ImmutableSet<Account> getSubscriptions() {
        return subscriptions;
    }
}
