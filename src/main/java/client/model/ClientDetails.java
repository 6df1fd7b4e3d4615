package client.model;

import annotation.Nullable;

/**
 * What the client detail view shows of a client: its session information, and for a connected
 * client the details of its connection.
 */
public class ClientDetails {

    @Nullable
    private ClientDetailSessionWrapper sessionInformation;
    @Nullable
    private final ClientSession connectionDetails;

    public ClientDetails() {
        this.connectionDetails = null;
    }

    public ClientDetails(final ClientDetailSessionWrapper sessionInformation, @Nullable final ClientSession connectionDetails) {
        this.sessionInformation = sessionInformation;
        this.connectionDetails = connectionDetails;
    }

    public void setSessionWrapper(final ClientDetailSessionWrapper sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    @Nullable
    public ClientDetailSessionWrapper getSessionInformation() {
        return sessionInformation;
    }

    /**
     * @return the session with the details of its connection; null for a client that is not
     * connected.
     */
    @Nullable
    public ClientSession getConnectionDetails() {
        return connectionDetails;
    }
}
