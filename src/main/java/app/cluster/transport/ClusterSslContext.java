package app.cluster.transport;

import annotation.NotNull2;
import annotation.Nullable2;

import app.cluster.transport.SslConfiguration.ClientAuthMode;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Pairs the server-side and client-side SSL contexts for cluster transport with the client
 * authentication mode and the TLS protocols to allow. Server sockets created from the server context
 * read that mode to decide whether peers must present a certificate, and accept only those
 * protocols.
 */
public class ClusterSslContext {
    @NotNull2 private final ClientAuthMode clientAuthMode;
    @NotNull2 private final SSLContext serverSslContext;
    @NotNull2 private final SSLContext clientSslContext;
    @Nullable2 private final String[] protocols;

    public ClusterSslContext(
        @NotNull2 ClientAuthMode clientAuthMode,
        @NotNull2 SSLContext serverSslContext,
        @NotNull2 SSLContext clientSslContext,
        @Nullable2 String[] protocols
    ) {
        this.clientAuthMode = clientAuthMode;
        this.serverSslContext = serverSslContext;
        this.clientSslContext = clientSslContext;
        this.protocols = protocols;
    }

    @NotNull2
    public SSLServerSocketFactory getServerSocketFactory() {
        return serverSslContext.getServerSocketFactory();
    }

    @NotNull2
    public SSLSocketFactory getClientSocketFactory() {
        return clientSslContext.getSocketFactory();
    }

    @NotNull2
    public ClientAuthMode getClientAuthMode() {
        return clientAuthMode;
    }

    /**
     * @return the protocols a server socket allows, or null for the JDK's defaults.
     */
    @Nullable2
    public String[] getProtocols() {
        return protocols;
    }
}
