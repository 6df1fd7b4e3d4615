/*
 * Holds the TLS settings of cluster transport: server and client key stores, server and client
 * trust stores, port, client authentication mode, and the allowed protocols and cipher suites.
 * ClusterSslContextProvider reads it to build the manager factories and contexts, and there a
 * blank optional path means not configured. The constructor rejects null for the auth mode,
 * protocols and cipher suites. The list getters return copies, so changing a returned list does
 * not affect the stored one.
 */
package app.cluster.transport;

import com.google.common.base.Preconditions;

import annotation.NotNull2;
import annotation.Nullable2;

import java.util.ArrayList;
import java.util.List;

public class SslConfiguration {
    /**
     * Server key store: the path and password are required; the type and algorithm may be null.
     */
    @NotNull2 private final String serverKeyStorePath;
    @Nullable2 private final String serverKeyStoreType;
    @NotNull2 private final String serverKeyStorePassword;
    @Nullable2 private final String serverKeyStoreAlgorithm;
    /**
     * Client trust store: checks certificates presented by connecting peers, and its path must be
     * set when clientAuthMode is not NONE.
     */
    @Nullable2 private final String clientTrustStorePath;
    @Nullable2 private final String clientTrustStoreType;
    @Nullable2 private final String clientTrustStorePassword;
    /**
     * Server trust store: verifies the certificate of a server this node connects to; a blank path
     * means none is used.
     */
    @Nullable2 private final String serverTrustStorePath;
    @Nullable2 private final String serverTrustStoreType;
    @Nullable2 private final String serverTrustStorePassword;
    /**
     * Client key store: optional; when its path is blank, this node presents no certificate as a
     * client.
     */
    @Nullable2 private final String clientKeyStorePath;
    @Nullable2 private final String clientKeyStoreType;
    @Nullable2 private final String clientKeyStorePassword;
    @Nullable2 private final String clientKeyStoreAlgorithm;
    private final int port;
    @NotNull2 private final ClientAuthMode clientAuthMode;
    /**
     * An empty list means the JDK's default protocols, because ClusterSslContextProvider passes
     * null to the context in that case.
     */
    @Nullable2 private final List<String> protocols;

    /**
     * An empty list means the JDK's default suites with a 3600-second session timeout; a non-empty
     * list sets the timeout to 0.
     */
    @Nullable2 private final List<String> cipherSuites;

    public SslConfiguration(
        @NotNull2 String serverKeyStorePath,
        @Nullable2 String serverKeyStoreType,
        @NotNull2 String serverKeyStorePassword,
        @Nullable2 String serverKeyStoreAlgorithm,
        @Nullable2 String clientTrustStorePath,
        @Nullable2 String clientTrustStoreType,
        @Nullable2 String clientTrustStorePassword,
        @Nullable2 String serverTrustStorePath,
        @Nullable2 String serverTrustStoreType,
        @Nullable2 String serverTrustStorePassword,
        @Nullable2 String clientKeyStorePath,
        @Nullable2 String clientKeyStoreType,
        @Nullable2 String clientKeyStorePassword,
        @Nullable2 String clientKeyStoreAlgorithm,
        int port,
        @NotNull2 ClientAuthMode clientAuthMode,
        @Nullable2 List<String> protocols,
        @Nullable2 List<String> cipherSuites
    ) {
        this.serverKeyStorePath = serverKeyStorePath;
        this.serverKeyStoreType = serverKeyStoreType;
        this.serverKeyStorePassword = serverKeyStorePassword;
        this.serverKeyStoreAlgorithm = serverKeyStoreAlgorithm;
        this.clientTrustStorePath = clientTrustStorePath;
        this.clientTrustStoreType = clientTrustStoreType;
        this.clientTrustStorePassword = clientTrustStorePassword;
        this.serverTrustStorePath = serverTrustStorePath;
        this.serverTrustStoreType = serverTrustStoreType;
        this.serverTrustStorePassword = serverTrustStorePassword;
        this.clientKeyStorePath = clientKeyStorePath;
        this.clientKeyStoreType = clientKeyStoreType;
        this.clientKeyStorePassword = clientKeyStorePassword;
        this.clientKeyStoreAlgorithm = clientKeyStoreAlgorithm;
        this.port = port;
        this.clientAuthMode = clientAuthMode;
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
        // The checks run after the assignments, but a null still aborts construction with a
        // NullPointerException, so no instance exists with a null mode or a null list.
        Preconditions.checkNotNull(clientAuthMode, "clientAuthMode must not be null");
        Preconditions.checkNotNull(protocols, "protocols must not be null");
        Preconditions.checkNotNull(cipherSuites, "cipher suites must not be null");
    }

    @NotNull2
    public String getServerKeyStorePath() {
        return serverKeyStorePath;
    }

    @Nullable2
    public String getServerKeyStoreType() {
        return serverKeyStoreType;
    }

    @NotNull2
    public String getServerKeyStorePassword() {
        return serverKeyStorePassword;
    }

    @Nullable2
    public String getServerKeyStoreAlgorithm() {
        return serverKeyStoreAlgorithm;
    }

    @Nullable2
    public String getClientTrustStorePath() {
        return clientTrustStorePath;
    }

    @Nullable2
    public String getClientTrustStoreType() {
        return clientTrustStoreType;
    }

    @Nullable2
    public String getClientTrustStorePassword() {
        return clientTrustStorePassword;
    }

    @Nullable2
    public String getServerTrustStorePath() {
        return serverTrustStorePath;
    }

    @Nullable2
    public String getServerTrustStoreType() {
        return serverTrustStoreType;
    }

    @Nullable2
    public String getServerTrustStorePassword() {
        return serverTrustStorePassword;
    }

    @Nullable2
    public String getClientKeyStorePath() {
        return clientKeyStorePath;
    }

    @Nullable2
    public String getClientKeyStoreType() {
        return clientKeyStoreType;
    }

    @Nullable2
    public String getClientKeyStorePassword() {
        return clientKeyStorePassword;
    }

    @Nullable2
    public String getClientKeyStoreAlgorithm() {
        return clientKeyStoreAlgorithm;
    }

    public int getPort() {
        return port;
    }

    @NotNull2
    public ClientAuthMode getClientAuthMode() {
        return clientAuthMode;
    }

    @Nullable2
    public List<String> getProtocols() {
        // Copying keeps a caller's changes out of the stored list.
        return protocols != null ? new ArrayList<>(protocols) : null;
    }

    @Nullable2
    public List<String> getCipherSuites() {
        return cipherSuites != null ? new ArrayList<>(cipherSuites) : null;
    }

    /**
     * Drives the server socket setting in ClusterSslSocketFactory: NONE asks for no certificate,
     * OPTIONAL wants one, and REQUIRED needs one.
     */
    public enum ClientAuthMode {
        NONE("none"),
        OPTIONAL("optional"),
        REQUIRED("required");

        @NotNull2
        private final String value;

        ClientAuthMode(@NotNull2 final String value) {
            this.value = value;
        }

        @NotNull2
        public String getValue() {
            return value;
        }

        @Override
        @NotNull2
        public String toString() {
            // Returns the lower-case value, not the constant name, so valueOf needs name() rather
            // than toString() to round-trip.
            return this.value;
        }
    }
}
