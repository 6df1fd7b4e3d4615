package app.futures;

import annotation.NotNull;
import annotation.Nullable;

import com.google.common.util.concurrent.FutureCallback;

public class FutureCallbackFactory<T>
{
	private ValueCallback<T> source;
	private FailureCallback errorHandler;

	/**
	 * One factory can create several callbacks; they all share the stored error handler.
	 */
	public FutureCallbackFactory(final ValueCallback<T> source)
	{
		this.source = source;
	}

	public static <T> FutureCallbackFactory<T> forValue(@NotNull final ValueCallback<T> source)
	{
		return new FutureCallbackFactory<>(source);
	}

	public FutureCallback<T> withFailure(@NotNull final FailureCallback errorHandler)
	{
		this.errorHandler = errorHandler;
		return new FutureCallback<T>()
		{
			@Override
			public void onSuccess(@Nullable final T result)
			{
				source.call(result);
			}

			@Override
			public void onFailure(final Throwable throwable)
			{
				// The field is read when the failure arrives, so every callback from this factory
				// reports to the handler given to the latest withFailure call.
				FutureCallbackFactory.this.errorHandler.onError(throwable);
			}
		};
	}
}
