package client.model;

/**
 * One client in the clients list of the Control Center.
 */
public class ClientInfo {

    private final String clientId;
    private final boolean connected;
    private final String node;
    private final String username;
    private final String ipAddress;

    public ClientInfo(final String clientId, final boolean connected, final String node, final String username,
                      final String ipAddress) {
        this.clientId = clientId;
        this.connected = connected;
        this.node = node;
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
     * @return the id of the node that holds the client's session.
     */
    public String getNode() {
        return node;
    }

    public String getUsername() {
        return username;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
