/*
 * Keeps one shared connection count that callers raise and lower by one with atomic updates, and
 * getCount reads it. A decrement that would take the count below zero is pulled back to zero.
 */
package app.connection;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Singleton;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retained.RetainedReader;

@ThreadSafe
@Singleton
public class ConnectionCounter implements Serializable, RetainedReader
{
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionCounter.class);

    private final AtomicLong count = new AtomicLong(0);

    public long getCount()
    {
        return count.get();
    }

    public void increment()
    {
        final long newValue = count.incrementAndGet();
        LOG.trace("Increasing connection count by one. New value: {}", newValue);
    }

    public void decrement()
    {
        long newValue = count.decrementAndGet();
        // reset to zero if the count dropped below zero
        if (newValue < 0)
        {
            // Resets only if no other thread has changed the value since this decrement. For
            // example, 0 becomes -1 and is set back to 0, but if another thread has already moved
            // it to 0 the compare fails and the value is left alone.
            count.compareAndSet(newValue, 0);
        }
    }
}
