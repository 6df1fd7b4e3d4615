/*
 * Declares a store of dropped-message counts kept per client id and per group id, each drop tagged
 * with a DroppedMessageType, whose two read maps have the same types a DroppedMessageSnapshot
 * carries.
 */
package app.brabevex;

import annotation.Label;
import annotation.NotNull2;
import com.google.common.collect.ImmutableMap;

@Label
public interface DroppedMessageMetrics {

    void initialize();

    void recordClientDroppedMessage(@NotNull2 String clientId, @NotNull2 DroppedMessageType type);

    void recordGroupDroppedMessage(@NotNull2 String groupId, @NotNull2 DroppedMessageType type);

    void clearClientMetrics();

    void clearGroupMetrics();

    @NotNull2
    ImmutableMap<String, ClientDroppedMessageMetrics> getClientMetrics();

    @NotNull2
    ImmutableMap<String, GroupDroppedMessageMetrics> getGroupMetrics();

    @NotNull2
    DroppedMessageSeries getTimeSeries();

    void sampleMetrics();

    long getLastDroppedTime(@NotNull2 DroppedMessageType type);
}
