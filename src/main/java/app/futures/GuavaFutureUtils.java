/*
 * AbstractFutureUtils variant that runs callbacks and transforms on one fixed executor, the one
 * bound with the PersistenceExecutor qualifier, for each method that leaves the executor open.
 * Calls that name their own executor, such as the four-argument fanOut, use that executor instead.
 */
package app.futures;

import annotation.NotNull;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;

import qualifier.PersistenceExecutor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class GuavaFutureUtils extends AbstractFutureUtils
{
	private final ListeningExecutorService executor;

	@Inject
	public GuavaFutureUtils(@PersistenceExecutor final ListeningScheduledExecutorService executor)
	{
		this.executor = executor;
	}

	@Override
	public ListenableFuture<Void> transformToVoid(final ListenableFuture<?> primaryFuture)
	{
		return super.transformToVoid(primaryFuture, executor);
	}

	@Override
	public <T> void addCallback(final ListenableFuture<T> future, final FutureCallback<? super T> callback)
	{
		// Because addCallbackOn skips registration on a shut-down executor, callbacks added after
		// that shutdown never run.
		super.addCallbackOn(future, callback, executor);
	}

	@Override
	public <T, S> void fanOut(final @NotNull Map<ListenableFuture<T>, FutureUtils.ResultFunction<T>> originals, final S result,
			final SettableFuture<S> future)
	{
		super.fanOut(originals, result, future, executor);
	}

	@Override
	public <T, S> void fanOut(final @NotNull Map<ListenableFuture<T>, FutureUtils.ResultFunction<T>> originals, final S result,
			final SettableFuture<S> future, final ExecutorService executorService)
	{
		// Passes the caller's executor straight through; the stored executor plays no part here.
		super.fanOut(originals, result, future, executorService);
	}

	@Override
	public <E, C extends Collection<Set<E>>> ListenableFuture<Set<E>> flattenSets(final ListenableFuture<C> future)
	{
		return super.flattenSets(future, executor);
	}

}
