/*
 * Sends trace requests to the cluster through ClusterCommunicationService, with retrying response
 * handling. replicateAll broadcasts every name in the node registry, and replicate sends a delete
 * request for one name. After injection, a listener is registered for the RUNNING lifecycle state.
 * When that state arrives, the listener opens the named queue with a broadcast of all registry
 * names, provided there are any, and failures are only logged.
 */
package app.replication2;

import annotation.NotNull;

import app.cluster.transport.ClusterCommunicationService;
import app.futures.FutureUtils;
import app.retry.ResponseAwaitingRetry;
import app.retry.RetryRequestFactory;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import registry.NodeRegistry;

import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import persistence.retained.LifecycleManager;
import persistence.retained.LifecycleState;
import persistence.retained.StateListener;

import trace.TraceBroadcastRequest;
import trace.TraceDeleteRequest;

@Singleton
public class ReplicationServiceImpl implements ReplicationService
{
	private final ClusterCommunicationService eventBus;
	private final Provider<NodeRegistry> replicationProvider;
	private final LifecycleManager lifecycle;

	@Inject
	ReplicationServiceImpl(final ClusterCommunicationService eventBus,
			final Provider<NodeRegistry> replicationProvider,
			final LifecycleManager lifecycle)
	{
		this.eventBus = eventBus;
		this.replicationProvider = replicationProvider;
		this.lifecycle = lifecycle;
	}

	@PostConstruct
	public void registerListener()
	{
		lifecycle.addListener(LifecycleState.RUNNING,
				new ReplicationCallback(replicationProvider, eventBus));
	}

	@Override
	public ListenableFuture<Void> replicateAll()
	{
		// The registry is fetched through the provider at call time, so the current names are
		// sent, and copyOf snapshots them for the request.
		final Collection<String> collection = replicationProvider.get().getNames();

		final TraceBroadcastRequest broadcastRequest = new TraceBroadcastRequest(ImmutableList.copyOf(collection));
		final RetryRequestFactory<Void, TraceBroadcastRequest> factory = new RetryRequestFactory<>(Void.class);
		return eventBus.send(broadcastRequest, Void.class, factory, true);
	}

	@Override
	public ListenableFuture<Void> replicate(@NotNull final String name)
	{
		final RetryRequestFactory<Void, TraceDeleteRequest> factory = new RetryRequestFactory<>(Void.class);
		// Each request gets a new retry factory, typed for a Void response.
		return eventBus.send(new TraceDeleteRequest(name), Void.class, factory, true);
	}

	static class ReplicationCallback implements StateListener
	{
		private final Provider<NodeRegistry> dataProvider;
		private final ClusterCommunicationService replicationEventBus;

		ReplicationCallback(final Provider<NodeRegistry> dataProvider,
				final ClusterCommunicationService replicationEventBus)
		{
			this.dataProvider = dataProvider;
			this.replicationEventBus = replicationEventBus;
		}

		@Override
		public void callback(@NotNull final LifecycleState state, @NotNull final String queueName)
		{
			// We only care about running state
			if (state != LifecycleState.RUNNING)
			{
				return;
			}
			final Collection<String> collection = dataProvider.get().getNames();
			// Do not send empty registries
			if (collection.size() > 0)
			{
				// The listener has no caller to hand the future to, so ignoreResult attaches a
				// handler that logs a failure and drops a success.
				FutureUtils.ignoreResult(replicationEventBus
						.openQueue(new TraceBroadcastRequest(ImmutableList.copyOf(collection)), queueName, Void.class)
						.transform(new ResponseAwaitingRetry<>(Void.class)));
			}
		}
	}
}
