package app.futures;

import annotation.NotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Static front for AbstractFutureUtils, so callers need no injected instance. delegate must be set
 * before any method is called; otherwise each call fails with a NullPointerException.
 */
public class FutureUtils
{
	@Inject
	public static AbstractFutureUtils delegate;

	/**
	 * Overloads without an executor leave the choice of thread to the delegate.
	 */
	public static ListenableFuture<Void> transformToVoid(final ListenableFuture<?> primaryFuture)
	{
		return delegate.transformToVoid(primaryFuture);
	}

	public static ListenableFuture<Void> transformToVoid(final ListenableFuture<?> primaryFuture, final ExecutorService executorService)
	{
		return delegate.transformToVoid(primaryFuture, executorService);
	}

	public static ListenableFuture<Void> allOf(final ListenableFuture<Void> first, final ListenableFuture<Void> second)
	{
		return delegate.allOf(first, second);
	}

	public static ListenableFuture<Void> allOf(final ImmutableList<ListenableFuture<Void>> futures)
	{
		return delegate.allOf(futures);
	}

	public static ListenableFuture<Void> allOfRaw(final ImmutableList<ListenableFuture> futures)
	{
		return delegate.allOfRaw(futures);
	}

	public static <T> void chain(final ListenableFuture<T> input, final SettableFuture<T> result)
	{
		delegate.chain(input, result);
	}

	public static <T> ListenableFuture<T> flatten(final ListenableFuture<ListenableFuture<T>> future)
	{
		return delegate.flatten(future);
	}

	public static <T> void setOnSuccess(final ListenableFuture<Void> input, final SettableFuture<T> result, final T value)
	{
		delegate.setOnSuccess(input, result, value);
	}

	/**
	 * Use for fire-and-forget futures, so that failures are at least logged.
	 */
	public static void ignoreResult(final ListenableFuture<?> future)
	{
		delegate.ignoreResult(future);
	}

	/**
	 * The delegate picks the executor. If that executor is shut down, the callback is dropped
	 * without notice.
	 */
	public static <T> void addCallback(final ListenableFuture<T> future, final FutureCallback<? super T> callback)
	{
		delegate.addCallback(future, callback);
	}

	/**
	 * The delegate chooses the executor that runs the ResultFunctions.
	 */
	public static <T, S> void fanOut(final @NotNull Map<ListenableFuture<T>, ResultFunction<T>> originals, final S result,
			final SettableFuture<S> future)
	{
		delegate.fanOut(originals, result, future);
	}

	public static <T, S> void fanOut(final @NotNull Map<ListenableFuture<T>, ResultFunction<T>> originals, final S result,
			final SettableFuture<S> future, final ExecutorService executorService)
	{
		delegate.fanOut(originals, result, future, executorService);
	}

	/**
	 * The delegate chooses the executor that merges the sets.
	 */
	public static <E, C extends Collection<Set<E>>> ListenableFuture<Set<E>> flattenSets(final ListenableFuture<C> future)
	{
		return delegate.flattenSets(future);
	}

	/**
	 * Flattens a ListenableFuture containing a Collection of Sets to a ListenableFuture containing a Set.
	 *
	 * @param future a future to be converted.
	 * @param executor the executor the callback on the future runs on.
	 * @param <E> the type of Sets' elements.
	 * @param <C> a collection of Sets the future will contain.
	 * @return the initial future turned into a ListenableFuture containing the set.
	 */
	public static <E, C extends Collection<Set<E>>> ListenableFuture<Set<E>> flattenSets(final ListenableFuture<C> future, final Executor executor)
	{
		return delegate.flattenSets(future, executor);
	}

	public static ListenableFuture<Boolean> mapToBoolean(final ListenableFuture<Void> voidListenableFuture, final boolean returnValue)
	{
		return delegate.mapToBoolean(voidListenableFuture, returnValue);
	}

	/**
	 * A function that is called with the result of a future.
	 */
	public static interface ResultFunction<T>
	{
		void function(T result);
	}
}
