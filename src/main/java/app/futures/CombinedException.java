/*
 * Exception that carries several throwables and presents them as one: printing, the stack trace
 * and toString all walk the stored collection in its iteration order. It records no stack trace of
 * its own, so its own throw site does not appear.
 */
package app.futures;

import com.google.common.base.Preconditions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * An exception type used to store a collection of exceptions.
 */
public class CombinedException extends Exception
{
	final Collection<Throwable> throwables;

	public CombinedException(final Collection<Throwable> throwables)
	{
		// Fewer than two throwables throws IllegalArgumentException; a single failure is passed on
		// directly instead, as AllOfCallback does.
		Preconditions.checkArgument(throwables.size() > 1, "throwables.size() must be greater than 1");
		this.throwables = throwables;
	}

	public Collection<Throwable> getThrowables()
	{
		return throwables;
	}

	@Override
	public synchronized Throwable fillInStackTrace()
	{
		// avoid the overhead of stack filling
		return this;
	}

	@Override
	public void printStackTrace()
	{
		for (final Throwable exception : throwables)
		{
			exception.printStackTrace();
		}
	}

	@Override
	public void printStackTrace(final PrintStream s)
	{
		for (final Throwable exception : throwables)
		{
			exception.printStackTrace(s);
		}
	}

	@Override
	public void printStackTrace(final PrintWriter s)
	{
		for (final Throwable exception : throwables)
		{
			exception.printStackTrace(s);
		}
	}

	@Override
	public StackTraceElement[] getStackTrace()
	{
		// Concatenates the traces of all held throwables: traces of 3 and 5 frames give an
		// 8-element array, with the first throwable's frames first.
		int length = 0;
		for (final Throwable throwable : throwables)
		{
			length += throwable.getStackTrace().length;
		}

		final StackTraceElement[] stackTraceElements = new StackTraceElement[length];
		int index = 0;
		for (final Throwable throwable : throwables)
		{
			final StackTraceElement[] elements = throwable.getStackTrace();
			for (final StackTraceElement element : elements)
			{
				stackTraceElements[index] = element;
				index++;
			}
		}

		return stackTraceElements;
	}

	@Override
	public String toString()
	{
		// With no message set, super.toString() gives just the class name, and each held throwable
		// follows after a comma.
		final StringBuilder builder = new StringBuilder().append(super.toString());

		for (final Throwable throwable : throwables)
		{
			builder.append(", ").append(throwable);
		}

		return builder.toString();
	}
}
