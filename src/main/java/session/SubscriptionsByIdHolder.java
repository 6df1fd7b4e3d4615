/*
 * Holds a map from Integer ids to Result values, each wrapping a map from String to a set of
 * Account topics. The map is stored and returned as passed, without copying.
 */
package session;

import java.util.Map;
import java.util.Set;

import annotation.NotNull;
import topic.Account;
import util.Result;

public class SubscriptionsByIdHolder
{
    @NotNull private final Map<Integer, Result<Map<String, Set<Account>>>> subscriptions;

    public SubscriptionsByIdHolder(@NotNull Map<Integer, Result<Map<String, Set<Account>>>> subscriptions)
    {
        this.subscriptions = subscriptions;
    }

    public @NotNull Map<Integer, Result<Map<String, Set<Account>>>> getSubscriptions()
    {
        return subscriptions;
    }
}
