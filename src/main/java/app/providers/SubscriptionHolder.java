package app.providers;

import com.google.common.collect.ImmutableSet;

import app.messages.PublishMessage;

import java.util.Set;

/**
 * Holds an immutable set, so callers of getSubscriptions cannot modify it.
 */
public class SubscriptionHolder
{
	private final ImmutableSet<PublishMessage> subscriptions;

	public SubscriptionHolder(final ImmutableSet<PublishMessage> subscriptions)
	{
		this.subscriptions = subscriptions;
	}

	public Set<PublishMessage> getSubscriptions()
	{
		return subscriptions;
	}
}
