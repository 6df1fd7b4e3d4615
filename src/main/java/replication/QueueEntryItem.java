package replication;

import annotation.NotNull;
import payload.Payload;

/**
 * One place in a client queue: its message and, once the message is sent to the client, the packet
 * id it went out with and whether the client has received it (QoS 2, waiting for PUBREL).
 */
public class QueueEntryItem {

    private final @NotNull Payload payload;
    private final boolean retained;
    private final long expiry;
    private final int packetId;
    private final boolean pubrel;

    /**
     * @param expiry when the message expires, in milliseconds since the epoch.
     * @param packetId 0 while the message is new.
     */
    public QueueEntryItem(@NotNull final Payload payload, final boolean retained, final long expiry, final int packetId,
                          final boolean pubrel) {
        this.payload = payload;
        this.retained = retained;
        this.expiry = expiry;
        this.packetId = packetId;
        this.pubrel = pubrel;
    }

    @NotNull
    public Payload getPayload() {
        return payload;
    }

    /**
     * @return whether the message was queued from a retained message.
     */
    public boolean isRetained() {
        return retained;
    }

    public long getExpiry() {
        return expiry;
    }

    public int getPacketId() {
        return packetId;
    }

    public boolean isPubrel() {
        return pubrel;
    }

    public boolean isInFlight() {
        return packetId != 0;
    }

    @NotNull
    public QueueEntryItem withPacketId(final int packetId) {
        return new QueueEntryItem(payload, retained, expiry, packetId, pubrel);
    }

    @NotNull
    public QueueEntryItem withPubrel(final boolean pubrel) {
        return new QueueEntryItem(payload, retained, expiry, packetId, pubrel);
    }
}
