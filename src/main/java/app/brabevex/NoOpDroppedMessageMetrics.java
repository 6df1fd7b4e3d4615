/*
 * Implements the dropped-message metrics contract by recording nothing. Every query returns an
 * empty or zero result: empty maps, a last drop time of 0 and an empty time series.
 */
package app.brabevex;

import annotation.NotNull2;
import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

@LazySingleton
public class NoOpDroppedMessageMetrics implements DroppedMessageMetrics {

    @Override
    public void initialize() {
        // Do nothing
    }

    @Override
    public void recordClientDroppedMessage(final @NotNull2 String clientId, final @NotNull2 DroppedMessageType type) {
        // Do nothing
    }

    @Override
    public void recordGroupDroppedMessage(final @NotNull2 String groupId, final @NotNull2 DroppedMessageType type) {
        // Do nothing
    }

    @Override
    public void clearClientMetrics() {
        // Do nothing
    }

    @Override
    public void clearGroupMetrics() {
        // Do nothing
    }

    /**
     * Each call returns a new series with zero capacity that is never written to, so every map it
     * exposes is empty and its label is null.
     */
    @Override
    public @NotNull2 DroppedMessageSeries getTimeSeries() {
        // An empty series, so callers read no drops.
        return new DroppedMessageSeries(0, 1);
    }

    @Override
    public void sampleMetrics() {
        // Do nothing
    }

    @Override
    public long getLastDroppedTime(final @NotNull2 DroppedMessageType type) {
        // Zero is the same value the in-memory store reports for a type that has never dropped a
        // message.
        return 0L;
    }

    @Override
    public @NotNull2 ImmutableMap<String, ClientDroppedMessageMetrics> getClientMetrics() {
        return ImmutableMap.of();
    }

    @Override
    public @NotNull2 ImmutableMap<String, GroupDroppedMessageMetrics> getGroupMetrics() {
        return ImmutableMap.of();
    }
}
