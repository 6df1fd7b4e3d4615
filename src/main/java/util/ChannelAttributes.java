package util;

import io.netty.util.AttributeKey;
import mqtt.ProtocolVersion;

/**
 * What the node keeps on the network channel of a connected client.
 */
public final class ChannelAttributes {

    public static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("client.id");
    public static final AttributeKey<String> USERNAME = AttributeKey.valueOf("username");
    public static final AttributeKey<ProtocolVersion> PROTOCOL_VERSION = AttributeKey.valueOf("protocol.version");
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

    private ChannelAttributes() {
    }
}
