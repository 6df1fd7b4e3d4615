package app.providers;

import com.google.common.collect.ImmutableSet;

import app.services.TopicWrapper;

import java.util.Set;

/**
 * The subscriptions of one client that a topic-tree lookup found: each with its topic filter, QoS
 * and shared group. The set is immutable, so callers of getSubscriptions cannot modify it.
 */
public class SubscriptionHolder
{
	private final String clientId;
	private final ImmutableSet<TopicWrapper> subscriptions;

	public SubscriptionHolder(final String clientId, final ImmutableSet<TopicWrapper> subscriptions)
	{
		this.clientId = clientId;
		this.subscriptions = subscriptions;
	}

	public String getClientId()
	{
		return clientId;
	}

	public Set<TopicWrapper> getSubscriptions()
	{
		return subscriptions;
	}
}
