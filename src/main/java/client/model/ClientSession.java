package client.model;

/**
 * The session of a client, as the client detail view reads it.
 */
public class ClientSession {

    private final String clientId;
    private final boolean connected;

    public ClientSession(final String clientId, final boolean connected) {
        this.clientId = clientId;
        this.connected = connected;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isConnected() {
        return connected;
    }
}
