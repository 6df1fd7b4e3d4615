/*
 * Raw-typed twin of AllOfCallback, used by allOfRaw: it accepts results of any type, ignores their
 * values and counts each completion toward expected.
 */
package app.futures;

import annotation.Nullable;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

class AllOfUntypedCallback implements FutureCallback
{

	private final int expected;
	private final SettableFuture<Void> future;
	private final AtomicInteger counter;
	private final Queue<Throwable> failures = new ConcurrentLinkedQueue<>();

	public AllOfUntypedCallback(final int count, final SettableFuture<Void> future)
	{
		this.expected = count;
		this.future = future;
		counter = new AtomicInteger(0);
	}

	@Override
	public void onSuccess(@Nullable final Object o)
	{
		// incrementAndGet returns each new count exactly once, so only one thread sees expected
		// and calls complete.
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
			// With two or more failures the queue itself goes to CombinedException, whose
			// constructor requires more than one element.
			future.setException(new CombinedException(failures));
		}
	}

	@Override
	public void onFailure(final Throwable throwable)
	{
		failures.add(throwable);
		if (counter.incrementAndGet() == expected)
		{
			complete();
		}
	}
}
