package client.model;

import annotation.Nullable;

import java.util.List;

/**
 * The connection of a connected client, as the node that holds it reads it from the client's
 * CONNECT and its network channel. The node's MQTT front end reads no PROXY protocol header and
 * sets no bandwidth or message size limits, so a connection carries none.
 */
public class ClientConnectionInfo {

    private final String clientIp;
    private final boolean cleanStart;
    @Nullable
    private final String username;
    @Nullable
    private final String password;
    private final String mqttVersion;
    private final int keepAlive;
    private final String listenerAddress;
    private final int listenerPort;

    public ClientConnectionInfo(final String clientIp, final boolean cleanStart, @Nullable final String username,
                                @Nullable final String password, final String mqttVersion, final int keepAlive,
                                final String listenerAddress, final int listenerPort) {
        this.clientIp = clientIp;
        this.cleanStart = cleanStart;
        this.username = username;
        this.password = password;
        this.mqttVersion = mqttVersion;
        this.keepAlive = keepAlive;
        this.listenerAddress = listenerAddress;
        this.listenerPort = listenerPort;
    }

    public String getClientIp() {
        return clientIp;
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    public boolean hasPassword() {
        return password != null;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public String getMqttVersion() {
        return mqttVersion;
    }

    /**
     * @return the keep-alive of the client (seconds).
     */
    public int getKeepAlive() {
        return keepAlive;
    }

    /**
     * @return null: the listeners of the node have no names.
     */
    @Nullable
    public String getListenerName() {
        return null;
    }

    public String getListenerType() {
        return "TCP Listener";
    }

    public String getListenerAddress() {
        return listenerAddress;
    }

    public int getListenerPort() {
        return listenerPort;
    }

    /**
     * @return 0: no limit.
     */
    public long getMaxInboundBytesPerSecond() {
        return 0;
    }

    /**
     * @return 0: no limit.
     */
    public long getMaxOutboundBytesPerSecond() {
        return 0;
    }

    /**
     * @return 0: no limit.
     */
    public long getMaxMessageSize() {
        return 0;
    }

    public boolean hasProxyInfo() {
        return false;
    }

    @Nullable
    public String getProxySourceIp() {
        return null;
    }

    public int getProxySourcePort() {
        return 0;
    }

    @Nullable
    public String getProxyDestinationIp() {
        return null;
    }

    public int getProxyDestinationPort() {
        return 0;
    }

    @Nullable
    public List<String> getProxyTlvs() {
        return null;
    }
}
