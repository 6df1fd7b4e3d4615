/*
 * Keeps three drop counters for one group and two millisecond timestamps, each in its own
 * AtomicLong, so single increments, sets and reads need no lock. Counters start at zero and both
 * times at construction. No method updates a counter and a time together, so a reader can see a
 * new count beside an older last update time. The setters replace a value outright, while the
 * increment methods add one.
 */
package app.brabevex;

import annotation.Label;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-group counters for the shared drop types only; non-shared drops are counted in the client
 * metrics.
 */
@Label
public class GroupDroppedMessageMetrics {
    private final AtomicLong sharedInternalErrorCount;
    private final AtomicLong sharedClientQueueFullCount;
    private final AtomicLong sharedQos0MemoryExceededCount;
    /**
     * Milliseconds since the epoch, read from System.currentTimeMillis in the constructor unless
     * setStartTime replaces it.
     */
    private final AtomicLong startTime;
    private final AtomicLong lastUpdateTime;

    public GroupDroppedMessageMetrics() {
        sharedInternalErrorCount = new AtomicLong();
        sharedClientQueueFullCount = new AtomicLong();
        sharedQos0MemoryExceededCount = new AtomicLong();
        startTime = new AtomicLong();
        lastUpdateTime = new AtomicLong();
        lastUpdateTime.set(System.currentTimeMillis());
        // Copied from the last update time so both start at the same instant.
        startTime.set(lastUpdateTime.get());
    }

    public long getSharedInternalErrorCount() {
        return sharedInternalErrorCount.get();
    }

    public long getSharedClientQueueFullCount() {
        return sharedClientQueueFullCount.get();
    }

    public long getSharedQos0MemoryExceededCount() {
        return sharedQos0MemoryExceededCount.get();
    }

    public long getStartTime() {
        return startTime.get();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime.get();
    }

    /**
     * Does not refresh the last update time; the caller does, and stale entry removal reads that
     * time.
     */
    public void incrementSharedInternalErrorCount() {
        // The new value returned by incrementAndGet is discarded; readers go through the getters.
        sharedInternalErrorCount.incrementAndGet();
    }

    public void incrementSharedClientQueueFullCount() {
        sharedClientQueueFullCount.incrementAndGet();
    }

    public void incrementSharedQos0MemoryExceededCount() {
        sharedQos0MemoryExceededCount.incrementAndGet();
    }

    /**
     * Replaces the whole count, so when a set and an increment race, whichever runs last decides
     * the value.
     */
    public void setSharedInternalErrorCount(final long sharedInternalErrorCount) {
        this.sharedInternalErrorCount.set(sharedInternalErrorCount);
    }

    public void setSharedClientQueueFullCount(final long sharedClientQueueFullCount) {
        this.sharedClientQueueFullCount.set(sharedClientQueueFullCount);
    }

    public void setSharedQos0MemoryExceededCount(final long sharedQos0MemoryExceededCount) {
        this.sharedQos0MemoryExceededCount.set(sharedQos0MemoryExceededCount);
    }

    public void setLastUpdateTime(final long lastUpdateTime) {
        this.lastUpdateTime.set(lastUpdateTime);
    }

    public void setStartTime(final long startTime) {
        this.startTime.set(startTime);
    }
}
