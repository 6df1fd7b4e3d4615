/*
 * Completion counter shared by every future passed to one allOf call. Successes and failures both
 * count, and when the count reaches expected the future finishes with null, with the single
 * failure, or with a CombinedException of all failures.
 */
package app.futures;

import annotation.Nullable;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

class AllOfCallback implements FutureCallback<Void>
{

	private final int expected;
	private final SettableFuture<Void> future;
	private final AtomicInteger counter;
	private final Queue<Throwable> failures = new ConcurrentLinkedQueue<>();

	public AllOfCallback(final int count, final SettableFuture<Void> future)
	{
		this.expected = count;
		this.future = future;
		counter = new AtomicInteger(0);
	}

	@Override
	public void onSuccess(@Nullable final Void aVoid)
	{
		if (counter.incrementAndGet() == expected)
		{
			complete();
		}
	}

	private void complete()
	{
		if (failures.isEmpty())
		{
			future.set(null);
		}
		else if (failures.size() == 1)
		{
			future.setException(failures.poll());
		}
		else
		{
			future.setException(new CombinedException(failures));
		}
	}

	@Override
	public void onFailure(final Throwable throwable)
	{
		// The failure is queued before the count goes up, so whichever thread makes the last
		// completion sees every failure in complete().
		failures.add(throwable);
		if (counter.incrementAndGet() == expected)
		{
			complete();
		}
	}
}
