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

    /**
     * @return the session, loaded if the owner of the client id answered with one.
     */
    public Part<ClientSession> getSession() {
        return new Part<>(sessionInformation == null ? null : sessionInformation.getSession());
    }

    /**
     * @return the connection, loaded if the node that holds it answered.
     */
    public Part<ClientConnectionInfo> getConnection() {
        return new Part<>(connectionDetails == null ? null : connectionDetails.getConnectionInfo());
    }

    /**
     * One part of the details, which may not have been loaded.
     */
    public static class Part<T> {

        @Nullable
        private final T value;

        Part(@Nullable final T value) {
            this.value = value;
        }

        @Nullable
        public T getValue() {
            return value;
        }

        public boolean isLoaded() {
            return value != null;
        }
    }
}
