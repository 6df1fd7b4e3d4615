/*
 * Holds one client's dropped-message counts, with one atomic counter for each non-shared drop
 * reason, plus a start time and the time of the last recorded drop. The recorder finds an instance
 * by client id, calls one increment method and then sets the last update time. The stale-entry
 * cleaner compares that last update time with its expiry to decide whether to remove the entry.
 * Each counter is a separate AtomicLong, so concurrent increments are not lost, but a reader may
 * see one counter change before another or before the last update time.
 */
package app.brabevex;

import annotation.Label;

import java.util.concurrent.atomic.AtomicLong;

@Label
public class ClientDroppedMessageMetrics {
    /**
     * Every counter starts at zero. Increment methods add one atomically. Setters overwrite the
     * value outright, so increments made between someone reading and setting a counter are lost.
     */
    private final AtomicLong internalErrorCount;
    private final AtomicLong clientQueueFullCount;
    private final AtomicLong extensionPreventedCount;
    private final AtomicLong qos0MemoryExceededCount;
    private final AtomicLong qos0ChannelNotWritableCount;
    private final AtomicLong maxPacketSizeExceededCount;
    private final AtomicLong startTime;
    /**
     * The stale-entry cleaner reads this to judge age, so it must be refreshed after each recorded
     * drop or a busy client's entry can be removed.
     */
    private final AtomicLong lastUpdateTime;

    public ClientDroppedMessageMetrics() {
        internalErrorCount = new AtomicLong();
        clientQueueFullCount = new AtomicLong();
        extensionPreventedCount = new AtomicLong();
        qos0MemoryExceededCount = new AtomicLong();
        qos0ChannelNotWritableCount = new AtomicLong();
        maxPacketSizeExceededCount = new AtomicLong();
        startTime = new AtomicLong();
        lastUpdateTime = new AtomicLong();
        // A single clock reading feeds both fields, so a new instance always starts with start
        // time equal to last update time.
        lastUpdateTime.set(System.currentTimeMillis());
        startTime.set(lastUpdateTime.get());
    }

    public long getInternalErrorCount() {
        return internalErrorCount.get();
    }

    public long getClientQueueFullCount() {
        return clientQueueFullCount.get();
    }

    public long getExtensionPreventedCount() {
        return extensionPreventedCount.get();
    }

    public long getQos0MemoryExceededCount() {
        return qos0MemoryExceededCount.get();
    }

    public long getQos0ChannelNotWritableCount() {
        return qos0ChannelNotWritableCount.get();
    }

    public long getMaxPacketSizeExceededCount() {
        return maxPacketSizeExceededCount.get();
    }

    public long getStartTime() {
        return startTime.get();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime.get();
    }

    public void incrementInternalErrorCount() {
        internalErrorCount.incrementAndGet();
    }

    public void incrementClientQueueFullCount() {
        clientQueueFullCount.incrementAndGet();
    }

    public void incrementExtensionPreventedCount() {
        extensionPreventedCount.incrementAndGet();
    }

    public void incrementQos0MemoryExceededCount() {
        qos0MemoryExceededCount.incrementAndGet();
    }

    public void incrementQos0ChannelNotWritableCount() {
        qos0ChannelNotWritableCount.incrementAndGet();
    }

    public void incrementMaxPacketSizeExceededCount() {
        maxPacketSizeExceededCount.incrementAndGet();
    }

    public void setInternalErrorCount(final long internalErrorCount) {
        this.internalErrorCount.set(internalErrorCount);
    }

    public void setClientQueueFullCount(final long clientQueueFullCount) {
        this.clientQueueFullCount.set(clientQueueFullCount);
    }

    public void setExtensionPreventedCount(final long extensionPreventedCount) {
        this.extensionPreventedCount.set(extensionPreventedCount);
    }

    public void setQos0MemoryExceededCount(final long qos0MemoryExceededCount) {
        this.qos0MemoryExceededCount.set(qos0MemoryExceededCount);
    }

    public void setQos0ChannelNotWritableCount(final long qos0ChannelNotWritableCount) {
        this.qos0ChannelNotWritableCount.set(qos0ChannelNotWritableCount);
    }

    public void setMaxPacketSizeExceededCount(final long maxPacketSizeExceededCount) {
        this.maxPacketSizeExceededCount.set(maxPacketSizeExceededCount);
    }

    /**
     * No check against the start time is made; a value far in the past makes the entry look stale
     * at the next cleanup run.
     */
    public void setLastUpdateTime(final long lastUpdateTime) {
        this.lastUpdateTime.set(lastUpdateTime);
    }

    public void setStartTime(final long startTime) {
        this.startTime.set(startTime);
    }
}
