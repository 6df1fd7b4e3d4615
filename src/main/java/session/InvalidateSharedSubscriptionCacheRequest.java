/*
 * Request that lists TopicWrapper subscription keys for one client id. It implements Request
 * rather than KeyedRequest and defines no getKey, even though it holds a client id. Both fields
 * are marked @NotNull, but the constructor stores them without checking.
 */
package session;

import com.google.common.collect.ImmutableSet;

import annotation.NotNull;
import app.services.TopicWrapper;
import request.Request;

public class InvalidateSharedSubscriptionCacheRequest implements Request
{
    @NotNull private final String clientId;
    @NotNull private final ImmutableSet<TopicWrapper> subscriptionKeys;

    public InvalidateSharedSubscriptionCacheRequest(@NotNull String clientId,
                                                    @NotNull ImmutableSet<TopicWrapper> subscriptionKeys)
    {
        this.clientId = clientId;
        this.subscriptionKeys = subscriptionKeys;
    }

    public @NotNull String getClientId()
    {
        return clientId;
    }

    public @NotNull ImmutableSet<TopicWrapper> getSubscriptionKeys()
    {
        return subscriptionKeys;
    }

    @Override @NotNull public String getName()
    {
        return "InvalidateSharedSubscriptionCacheRequest";
    }
}
