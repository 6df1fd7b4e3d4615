/*
 * Holds a node's client and group dropped-message maps together in one object, the answer a
 * DroppedMessagesGetRequest asks for; each getter returns the map the constructor was given.
 */
package app.brabevex;

import com.google.common.collect.ImmutableMap;

public class DroppedMessageSnapshot {
    private final ImmutableMap<String, ClientDroppedMessageMetrics> clientMetrics;
    private final ImmutableMap<String, GroupDroppedMessageMetrics> groupMetrics;

    /**
     * Stores both maps as given, with no null check and no copy.
     */
    public DroppedMessageSnapshot(final ImmutableMap<String, ClientDroppedMessageMetrics> clientMetrics,
                                  final ImmutableMap<String, GroupDroppedMessageMetrics> groupMetrics) {
        this.clientMetrics = clientMetrics;
        this.groupMetrics = groupMetrics;
    }

    public ImmutableMap<String, ClientDroppedMessageMetrics> getClientMetrics() {
        return clientMetrics;
    }

    public ImmutableMap<String, GroupDroppedMessageMetrics> getGroupMetrics() {
        return groupMetrics;
    }
}
