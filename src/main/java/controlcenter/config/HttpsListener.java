/*
 * Carries the settings of one HTTPS listener: port, bind address, TLS protocols and cipher suites,
 * and the keystore path and passwords. The full constructor rejects null arguments, and the
 * getters return the stored values as they are.
 */
package controlcenter.config;

import annotation.NotNull;

import com.google.common.base.Preconditions;

import java.util.List;

public class HttpsListener {

    private int port;
    private String bindAddress;
    private List<String> protocols;
    private List<String> cipherSuites;
    private String keystorePath;
    private String keystorePassword;
    private String privateKeyPassword;

    /**
     * Leaves every field at its default, port 0 and all references null, so getters return null
     * for an instance built this way until something sets the fields.
     */
    public HttpsListener() {
    }


    public HttpsListener(
            final int port,
            final @NotNull String bindAddress,
            final @NotNull List<String> protocols,
            final @NotNull List<String> cipherSuites,
            final @NotNull String keystorePath,
            final @NotNull String keystorePassword,
            final @NotNull String privateKeyPassword) {

        // Each check throws NullPointerException with its message before any field is assigned, so
        // a failed construction never yields a partly filled listener.
        Preconditions.checkNotNull(bindAddress, "Bindaddress must not be null");
        Preconditions.checkNotNull(protocols, "Protocols must not be null");
        Preconditions.checkNotNull(cipherSuites, "Ciphersuites must not be null");
        Preconditions.checkNotNull(keystorePath, "Path must not be null");
        Preconditions.checkNotNull(keystorePassword, "Password must not be null");
        Preconditions.checkNotNull(privateKeyPassword, "Private key password must not be null");

        this.port = port;
        this.bindAddress = bindAddress;
        // The lists are stored as given, not copied, so later changes the caller makes to them
        // show through getProtocols and getCipherSuites.
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.privateKeyPassword = privateKeyPassword;
    }

    public int getPort() {
        return port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public List<String> getCipherSuites() {
        return cipherSuites;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }
}
