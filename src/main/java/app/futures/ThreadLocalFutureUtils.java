/*
 * AbstractFutureUtils variant that picks the executor from the calling thread's name on each call,
 * so one process can hold several nodes, each with its own executor. Executors are registered
 * under an id with registerExecutor, and the id is read from the thread name after its last comma.
 * When the name has no comma or no executor is registered for the id, the work runs on a new
 * direct executor service, that is on the completing thread.
 */
package app.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Set;

import annotation.NotNull;

import org.slf4j.LoggerFactory;

public class ThreadLocalFutureUtils extends AbstractFutureUtils
{
	private final static org.slf4j.Logger LOG = LoggerFactory.getLogger(ThreadLocalFutureUtils.class);
	/**
	 * A concurrent map because registration and lookups can run on different threads; registering
	 * the same id again replaces the earlier executor.
	 */
	private final Map<String, ListeningExecutorService> executorsByNode = new ConcurrentHashMap<>();

	public void registerExecutor(final ListeningExecutorService executor, final String id)
	{
		executorsByNode.put(id, executor);
	}

	private ListeningExecutorService currentExecutor()
	{
		final String currentThreadName = Thread.currentThread().getName();
		if (currentThreadName.equals("Time-limited test")){
			return MoreExecutors.newDirectExecutorService();
		}
		// Example: a thread named replication-executor,node1 yields the id node1.
		final int index = currentThreadName.lastIndexOf(",");
		if (index == -1)
		{
			LOG.debug("Cluster id not in thread name " + currentThreadName);
			return MoreExecutors.newDirectExecutorService();
		}
		final String id = currentThreadName.substring(index + 1);
		final ListeningExecutorService listeningExecutorService = executorsByNode.get(id);
		if (listeningExecutorService == null)
		{
			LOG.warn("Future utils executor for node " + id + " not registered yet. Returning direct executorService");
			return MoreExecutors.newDirectExecutorService();
		}
		return listeningExecutorService;
	}

	@Override
	public ListenableFuture<Void> transformToVoid(final ListenableFuture<?> primaryFuture)
	{
		return super.transformToVoid(primaryFuture, currentExecutor());
	}

	@Override
	public <T> void addCallback(final ListenableFuture<T> future, final FutureCallback<? super T> callback)
	{
		super.addCallbackOn(future, callback, currentExecutor());
	}

	@Override
	public <T, S> void fanOut(final @NotNull Map<ListenableFuture<T>, FutureUtils.ResultFunction<T>> originals, final S result,
			final SettableFuture<S> future)
	{
		super.fanOut(originals, result, future, currentExecutor());
	}

	@Override
	public <E, C extends Collection<Set<E>>> ListenableFuture<Set<E>> flattenSets(final ListenableFuture<C> future)
	{
		return super.flattenSets(future, currentExecutor());
	}
}
