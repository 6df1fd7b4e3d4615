/*
 * Carries what the broker takes from a client's CONNECT packet. Every value is set in the
 * constructor and only read afterwards.
 */
package message;

import annotation.Nullable;
import mqtt.ProtocolVersion;
import mqtt.message.MqttMessage;

/**
 * The CONNECT packet of a client, as the network front end hands it on.
 */
public class ConnectMessage implements MqttMessage {

    private final String clientId;
    private final ProtocolVersion protocolVersion;
    private final boolean cleanStart;
    private final long sessionExpiryInterval;
    /**
     * A null user name or password stands for none given. The password stays as raw bytes.
     */
    private final @Nullable String username;
    private final @Nullable byte[] password;
    private final int keepAlive;

    /**
     * @param sessionExpiryInterval seconds the session outlives a disconnect (MQTT 5); a persistent
     *                              MQTT 3 session never expires.
     * @param keepAlive             seconds.
     */
    public ConnectMessage(final String clientId, final ProtocolVersion protocolVersion, final boolean cleanStart,
                          final long sessionExpiryInterval, @Nullable final String username, @Nullable final byte[] password,
                          final int keepAlive) {
        this.clientId = clientId;
        this.protocolVersion = protocolVersion;
        this.cleanStart = cleanStart;
        // The interval is a long because MQTT 5 sends it as an unsigned 32-bit count of seconds,
        // which goes past the largest int.
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.username = username;
        this.password = password;
        // Keep alive is an int, so the full MQTT range of 0 to 65535 seconds fits. In MQTT, 0
        // turns keep alive off.
        this.keepAlive = keepAlive;
    }

    public String getClientId() {
        return clientId;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public @Nullable String getUsername() {
        return username;
    }

    /**
     * The array is returned as held, not copied, so a caller that changes it changes this message.
     */
    public @Nullable byte[] getPassword() {
        return password;
    }

    public int getKeepAlive() {
        return keepAlive;
    }
}
