/*
 * Keyed request pairing a key string with a SubscriptionFilter. The constructor stores both
 * arguments without checking them, so the @NotNull marks are not enforced here.
 */
package session;

import annotation.NotNull;
import subscription.SubscriptionFilter;
import request.KeyedRequest;

public class AllSubscribersRequest implements KeyedRequest
{
    @NotNull private final String key;
    @NotNull private final SubscriptionFilter filter;

    public AllSubscribersRequest(@NotNull String key, @NotNull SubscriptionFilter filter)
    {
        this.key = key;
        this.filter = filter;
    }

    public @NotNull SubscriptionFilter getFilter()
    {
        return filter;
    }

    @Override @NotNull public String getName()
    {
        return "AllSubscribersRequest";
    }

    @Override @NotNull public String getKey()
    {
        return key;
    }
}
