/*
 * Singleton provider that passes each get to the injected RetainedMessageStore provider and
 * returns that object as the SubscriptionStore.
 */
package app.providers;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import app.subscription.SubscriptionStore;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class DelegateProvider implements Provider<SubscriptionStore>
{
	private final Provider<RetainedMessageStore> provider;

	@Inject
	public DelegateProvider(final Provider<RetainedMessageStore> provider)
	{
		this.provider = provider;
	}

	public SubscriptionStore getDelegate()
	{
		return this.provider.get();
	}

	@Override
	public SubscriptionStore get()
	{
		return getDelegate();
	}
}
