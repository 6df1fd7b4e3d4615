/*
 * Helpers built on Guava ListenableFutures: waiting for a group of futures with their failures
 * gathered, copying one future's outcome into a SettableFuture, unwrapping nested futures, merging
 * sets and mapping Void results. The abstract methods leave the executor open, and subclasses
 * route them into the executor-taking overloads here. Most callbacks use the direct executor, so
 * they run on whichever thread completes the input and must stay short. The static FutureUtils
 * facade forwards its calls to an injected instance of a subclass, and fanOut calls back through
 * that facade.
 */
package app.futures;

import annotation.NotNull;
import annotation.Nullable;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFutureUtils
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractFutureUtils.class);

	/**
	 * Subclasses pick the executor and call the overload below.
	 */
	public abstract ListenableFuture<Void> transformToVoid(ListenableFuture<?> primaryFuture);

	public ListenableFuture<Void> transformToVoid(ListenableFuture<?> primaryFuture, final ExecutorService executorService)
	{
		// The function ignores the input value and yields null, so the result succeeds with null
		// when primaryFuture succeeds and fails with its exception when it fails.
		return Futures.transformAsync(primaryFuture, new VoidToNullFunction(), executorService);
	}

	public ListenableFuture<Void> allOf(final ListenableFuture<Void> first, final ListenableFuture<Void> second)
	{
		return allOf(ImmutableList.of(first, second));
	}

	public ListenableFuture<Void> allOf(final ImmutableList<ListenableFuture<Void>> futures)
	{
		// With nothing to wait for, no callback would ever fire and settable would never complete,
		// so an already completed future is returned instead.
		if (futures.isEmpty())
		{
			return Futures.immediateFuture(null);
		}

		final SettableFuture<Void> settable = SettableFuture.create();
		// One callback instance is shared by all inputs; it counts completions and finishes
		// settable when the count reaches futures.size(). A future listed twice is counted twice,
		// which matches the size. Example: with three inputs of which one fails, settable fails
		// with that exception only after the other two have also finished.
		final AllOfCallback callback = new AllOfCallback(futures.size(), settable);
		for (final ListenableFuture<Void> future : futures)
		{
			Futures.addCallback(future, callback, MoreExecutors.directExecutor());
		}
		return settable;
	}

	/**
	 * Same flow as allOf, but it accepts raw-typed futures of any result type and discards their
	 * values.
	 */
	public ListenableFuture<Void> allOfRaw(final ImmutableList<ListenableFuture> futures)
	{
		if (futures.isEmpty())
		{
			return Futures.immediateFuture(null);
		}

		final SettableFuture<Void> settable = SettableFuture.create();
		final AllOfUntypedCallback callback = new AllOfUntypedCallback(futures.size(), settable);
		for (final ListenableFuture future : futures)
		{
			Futures.addCallback(future, callback, MoreExecutors.directExecutor());
		}
		return settable;
	}

	/**
	 * Copies the outcome of input into result on the completing thread; if result is already
	 * complete, Guava's set and setException leave it unchanged.
	 */
	public <T> void chain(final ListenableFuture<T> input, final SettableFuture<T> result)
	{
		Futures.addCallback(input, new FutureCallback<T>()
		{
			@Override
			public void onSuccess(final T t)
			{
				result.set(t);
			}

			@Override
			public void onFailure(final Throwable throwable)
			{
				result.setException(throwable);
			}
		}, MoreExecutors.directExecutor());
	}

	public <T> ListenableFuture<T> flatten(final ListenableFuture<ListenableFuture<T>> future)
	{
		final SettableFuture<T> result = SettableFuture.create();
		Futures.addCallback(future, new FutureCallback<ListenableFuture<T>>()
		{
			@Override
			public void onSuccess(@Nullable final ListenableFuture<T> listenableFuture)
			{
				// A null outer value becomes a null result instead of being chained.
				if (listenableFuture == null)
				{
					result.set(null);
				}
				else
				{
					chain(listenableFuture, result);
				}
			}

			@Override
			public void onFailure(final Throwable throwable)
			{
				result.setException(throwable);
			}
		},
				MoreExecutors.directExecutor());

		return result;
	}

	public <T> void setOnSuccess(final ListenableFuture<Void> input, final SettableFuture<T> result, final T value)
	{
		Futures.addCallback(input, new FutureCallback<Void>()
		{
			@Override
			public void onSuccess(final Void aVoid)
			{
				result.set(value);
			}

			@Override
			public void onFailure(final Throwable throwable)
			{
				result.setException(throwable);
			}
		}, MoreExecutors.directExecutor());
	}

	public void ignoreResult(final ListenableFuture<?> future)
	{
		Futures.addCallback(future, new FutureCallback<Object>()
		{
			@Override
			public void onSuccess(@Nullable final Object result)
			{
			}

			@Override
			public void onFailure(final Throwable throwable)
			{
				logger.error("Uncaught exception", throwable);
			}
		}, MoreExecutors.directExecutor());
	}

	public <T> void addCallbackOn(final ListenableFuture<T> future, final FutureCallback<? super T> callback, final ExecutorService
			executorService)
	{
		// If the executor is already shut down, the callback is never registered, so neither
		// onSuccess nor onFailure will run for it.
		if (!executorService.isShutdown())
		{
			Futures.addCallback(future, callback, executorService);
		}
	}

	public abstract <T> void addCallback(final ListenableFuture<T> future, final FutureCallback<? super T> callback);

	public abstract <T, S> void fanOut(final @NotNull Map<ListenableFuture<T>, FutureUtils.ResultFunction<T>> originals, final S result,
			final SettableFuture<S> future);

	public <T, S> void fanOut(final @NotNull Map<ListenableFuture<T>, FutureUtils.ResultFunction<T>> originals, final S result,
			final SettableFuture<S> future, final ExecutorService executorService)
	{
		// Each original gets its own done future, and the fan-out completes only when all of them
		// have.
		final ImmutableList.Builder<ListenableFuture<Void>> builder = ImmutableList.builder();

		for (final ListenableFuture<T> original : originals.keySet())
		{
			final SettableFuture<Void> done = SettableFuture.create();
			builder.add(done);
			Futures.addCallback(original, new FutureCallback<T>()
			{
				@Override
				public void onSuccess(@Nullable final T t)
				{
					// The function mapped to this original runs on executorService with its value,
					// and done is set only after that function returns.
					originals.get(original).function(t);
					done.set(null);
				}

				@Override
				public void onFailure(final Throwable throwable)
				{
					done.setException(throwable);
				}
			}, executorService);
		}

		// Goes through the static FutureUtils facade, so FutureUtils.delegate must already be
		// injected. An empty map makes allOf return a completed future, so future is set to result
		// at once; one failed original fails future with its exception, and several fail it with a
		// CombinedException.
		Futures.addCallback(FutureUtils.allOf(builder.build()), new FutureCallback<Void>()
		{
			@Override
			public void onSuccess(@Nullable final Void aVoid)
			{
				future.set(result);
			}

			@Override
			public void onFailure(final Throwable throwable)
			{
				future.setException(throwable);
			}
		}, MoreExecutors.directExecutor());
	}

	public abstract <E, C extends Collection<Set<E>>> ListenableFuture<Set<E>> flattenSets(ListenableFuture<C> future);

	/**
	 * Flattens a ListenableFuture containing a Collection of Sets to a ListenableFuture containing a Set.
	 *
	 * @param future a future to be converted.
	 * @param executor the executor the callback on the future runs on.
	 * @param <E> the type of Sets' elements.
	 * @param <C> a collection of Sets the future will contain.
	 * @return the initial future turned into a ListenableFuture containing the set.
	 */
	public <E, C extends Collection<Set<E>>> ListenableFuture<Set<E>> flattenSets(final ListenableFuture<C> future, final Executor executor)
	{
		final SettableFuture<Set<E>> setSettableFuture = SettableFuture.create();

		Futures.addCallback(future, new FutureCallback<C>()
		{
			@Override
			public void onSuccess(@Nullable final C collection)
			{
				if (collection == null)
				{
					setSettableFuture.set(null);
				}
				else
				{
					// A HashSet union, so elements shared between sets appear once: [{a, b}, {b,
					// c}] becomes {a, b, c}.
					final Set<E> resultSet = new HashSet<>();
					for (final Set<E> set : collection)
					{
						resultSet.addAll(set);
					}
					setSettableFuture.set(resultSet);
				}
			}

			@Override
			public void onFailure(final Throwable exception)
			{
				setSettableFuture.setException(exception);
			}
		}, executor);

		return setSettableFuture;
	}

	public ListenableFuture<Boolean> mapToBoolean(final ListenableFuture<Void> voidListenableFuture, final boolean returnValue)
	{
		// A new direct executor service is created on each call, so the function runs on the
		// thread that completes the input.
		return Futures.transformAsync(voidListenableFuture, new BooleanFunction(returnValue), MoreExecutors.newDirectExecutorService());
	}

	private static class BooleanFunction implements AsyncFunction<Void, Boolean>
	{
		private final boolean value;

		private BooleanFunction(final boolean value)
		{
			this.value = value;
		}

		@Override
		public ListenableFuture<Boolean> apply(@Nullable final Void aVoid)
		{
			// Ignores the input and yields the value given at construction.
			return Futures.immediateFuture(value);
		}
	}

	private static class VoidToNullFunction implements AsyncFunction<Object, Void>
	{
		@Override
		public ListenableFuture<Void> apply(@Nullable final Object input)
		{
			return Futures.immediateFuture(null);
		}
	}
}
