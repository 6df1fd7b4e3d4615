package util;

import io.netty.util.AttributeKey;
import mqtt.ProtocolVersion;
import packetids.PacketIdPool;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the node keeps on the network channel of a connected client.
 */
public final class ChannelAttributes {

    public static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("client.id");
    public static final AttributeKey<String> USERNAME = AttributeKey.valueOf("username");
    public static final AttributeKey<ProtocolVersion> PROTOCOL_VERSION = AttributeKey.valueOf("protocol.version");
    public static final AttributeKey<Boolean> CLEAN_START = AttributeKey.valueOf("clean.start");
    /**
     * Seconds.
     */
    public static final AttributeKey<Integer> KEEP_ALIVE = AttributeKey.valueOf("keep.alive");
    /**
     * The password of the CONNECT, or null.
     */
    public static final AttributeKey<byte[]> PASSWORD = AttributeKey.valueOf("password");
    /**
     * Whether the session ends as if the client had sent DISCONNECT: its will is not sent.
     */
    public static final AttributeKey<Boolean> CLEAN_DISCONNECT = AttributeKey.valueOf("clean.disconnect");
    /**
     * Milliseconds that a forced disconnect may take.
     */
    public static final AttributeKey<Long> FORCED_TIMEOUT = AttributeKey.valueOf("forced.timeout");
    /**
     * When the client connected (milliseconds since the epoch).
     */
    public static final AttributeKey<Long> CONNECTED_AT = AttributeKey.valueOf("connected.at");
    /**
     * Notices of new messages for the client that no fetch has served yet.
     */
    public static final AttributeKey<AtomicInteger> IN_FLIGHT_COUNTER = AttributeKey.valueOf("in.flight.counter");
    /**
     * Publishes of shared subscriptions that are in flight on the channel.
     */
    public static final AttributeKey<AtomicInteger> SHARED_CHANNEL_REFERENCES = AttributeKey.valueOf("shared.channel.references");
    /**
     * The packet ids of the PUBLISH packets to the client.
     */
    public static final AttributeKey<PacketIdPool> PACKET_ID_POOL = AttributeKey.valueOf("packet.id.pool");

    private ChannelAttributes() {
    }
}
