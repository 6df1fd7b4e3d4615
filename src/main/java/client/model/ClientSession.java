package client.model;

import annotation.Nullable;

/**
 * The session of a client as its owner and replicas hold it: whether the client is connected and
 * to which node, and how long the session outlives a disconnect.
 */
public class ClientSession {

    /**
     * The session expiry interval of a session that never expires (seconds).
     */
    public static final long SESSION_EXPIRY_MAX = 4_294_967_295L;

    private final String clientId;
    private final boolean connected;
    private final String connectedNode;
    private final long createdAt;
    private final long connectionChangedAt;
    private final long sessionExpiryInterval;
    private final String username;
    private final String ipAddress;
    /**
     * What the client detail view reads besides: the messages queued for the client, and the
     * connection of a connected client.
     */
    private int queueSize;
    @Nullable
    private ClientConnectionInfo connectionInfo;

    public ClientSession(final String clientId, final boolean connected, final String connectedNode, final long createdAt,
                         final long connectionChangedAt, final long sessionExpiryInterval, final String username,
                         final String ipAddress) {
        this.clientId = clientId;
        this.connected = connected;
        this.connectedNode = connectedNode;
        this.createdAt = createdAt;
        this.connectionChangedAt = connectionChangedAt;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.username = username;
        this.ipAddress = ipAddress;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * @return the id of the node that holds, or last held, the client's connection.
     */
    public String getConnectedNode() {
        return connectedNode;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * @return when the client last connected or disconnected (milliseconds since the epoch).
     */
    public long getConnectionChangedAt() {
        return connectionChangedAt;
    }

    /**
     * @return the seconds the session outlives a disconnect; 0 for a clean session.
     */
    public long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    public String getUsername() {
        return username;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * @return the connection; null unless the node that holds it answered for the client detail view.
     */
    @Nullable
    public ClientConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * @return a copy with the number of messages queued for the client.
     */
    public ClientSession withQueueSize(final int size) {
        final ClientSession copy = new ClientSession(clientId, connected, connectedNode, createdAt, connectionChangedAt,
                sessionExpiryInterval, username, ipAddress);
        copy.queueSize = size;
        copy.connectionInfo = connectionInfo;
        return copy;
    }

    /**
     * @return a copy with the connection of the client.
     */
    public ClientSession withConnectionInfo(final ClientConnectionInfo info) {
        final ClientSession copy = withQueueSize(queueSize);
        copy.connectionInfo = info;
        return copy;
    }

    /**
     * @return the session as it is after its client disconnected at the given time.
     */
    public ClientSession disconnected(final long disconnectedAt) {
        return new ClientSession(clientId, false, connectedNode, createdAt, disconnectedAt, sessionExpiryInterval, username,
                ipAddress);
    }

    /**
     * @return the session with another expiry interval.
     */
    public ClientSession withSessionExpiryInterval(final long interval) {
        return new ClientSession(clientId, connected, connectedNode, createdAt, connectionChangedAt, interval, username,
                ipAddress);
    }

    /**
     * A disconnected session is over once its expiry interval has passed since the disconnect.
     */
    public boolean isExpired(final long now) {
        return !connected && sessionExpiryInterval != SESSION_EXPIRY_MAX
                && connectionChangedAt + sessionExpiryInterval * 1000 <= now;
    }
}
