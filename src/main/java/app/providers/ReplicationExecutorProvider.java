/*
 * Creates one single-threaded executor at construction, wrapped both for metrics and for
 * ListenableFuture results, and hands that same instance out from get and getExecutor. A shutdown
 * hook registered in the constructor shuts the executor down.
 */
package app.providers;

import annotation.NotNull;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Provider;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import util.StringHelper;

import config.ClusterConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import qualifier.QueryExecutorQualifier;

import shutdown.ShutdownHook;
import shutdown.ShutdownHooks;

@Singleton
public class ReplicationExecutorProvider implements Provider<ListeningExecutorService>
{
	private final ListeningExecutorService executor;

	@Inject
	public ReplicationExecutorProvider(final MetricRegistry metricRegistry,
			final ClusterConfiguration clusterConfiguration,
			final ShutdownHooks shutdownHooks)
	{
		// The name puts the node id after a comma, the form that ThreadLocalFutureUtils reads to
		// choose a per-node executor.
		final ThreadFactory threadFactory = StringHelper.threadFactory("replication-executor," + clusterConfiguration.getNodeId());
		// A single thread means that tasks submitted here run one at a time, in submission order.
		final ExecutorService service = Executors.newSingleThreadExecutor(threadFactory);
		this.executor = MoreExecutors.listeningDecorator(new InstrumentedExecutorService(service, metricRegistry,
				"com.hivemq.replication.executor"));

		shutdownHooks.register(new ShutdownHook()
		{
			@Override
			public void run()
			{
				// shutdown lets queued tasks finish but rejects new ones;
				// AbstractFutureUtils.addCallbackOn skips executors in this state.
				executor.shutdown();
			}

			@Override
			public boolean isAsynchronous()
			{
				return false;
			}

			@NotNull
			@Override
			public String name()
			{
				return "Replication Executor shutdown";
			}

			@NotNull
			@Override
			public Priority priority()
			{
				return Priority.DOES_NOT_MATTER;
			}
		});
	}

	@QueryExecutorQualifier
	@LazySingleton
	@Override
	public ListeningExecutorService get()
	{
		return this.getExecutor();
	}

	@QueryExecutorQualifier
	@LazySingleton
	public ListeningExecutorService getExecutor()
	{
		return executor;
	}
}
