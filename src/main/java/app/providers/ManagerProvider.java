/*
 * Singleton provider that passes each get to the injected RetainedMessageStore provider and
 * returns that object as the TopicTree.
 */
package app.providers;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.subscription.TopicTree;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class ManagerProvider implements Provider<TopicTree>
{
	private final Provider<RetainedMessageStore> provider;

	@Inject
	public ManagerProvider(final Provider<RetainedMessageStore> provider)
	{
		this.provider = provider;
	}

	public TopicTree getDelegate()
	{
		return this.provider.get();
	}

	@Override
	public TopicTree get()
	{
		return getDelegate();
	}
}
