/*
 * Jgroups socket factory that makes TLS sockets for cluster transport from a ClusterSslContext.
 * Client sockets come from the client context's socket factory. Server sockets come from the
 * server context and are then limited to the configured protocols and set to need or want a client
 * certificate according to the client auth mode. Every create call asks the injected provider for
 * a context, and the leading String argument of each override is ignored.
 */
package app.cluster.transport;

import com.google.inject.Inject;

import annotation.NotNull2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.inject.Provider;
import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocket;

import org.jgroups.util.DefaultSocketFactory;

public class ClusterSslSocketFactory extends DefaultSocketFactory {
    
    @NotNull2 private final Provider<ClusterSslContext> sslContextProvider;

    @Inject
    ClusterSslSocketFactory(@NotNull2 Provider<ClusterSslContext> sslContextProvider) {
        this.sslContextProvider = sslContextProvider;
    }

    @NotNull2
    private SocketFactory getClientSocketFactory() {
        return this.sslContextProvider.get().getClientSocketFactory();
    }

    @NotNull2
    private ServerSocket configureServerSocket(
        @NotNull2 SSLServerSocket sslServerSocket,
        ClusterSslContext clusterSslContext
    ) {
        // A null list keeps the JDK's default enabled protocols.
        if (clusterSslContext.getProtocols() != null) {
            sslServerSocket.setEnabledProtocols(clusterSslContext.getProtocols());
        }
        // NONE matches no case, so the socket keeps its default of asking for no certificate. With
        // REQUIRED, the handshake fails without a trusted client certificate. With OPTIONAL, a
        // certificate is requested but the handshake still completes without one.
        switch (clusterSslContext.getClientAuthMode()) {
            case REQUIRED:
                sslServerSocket.setNeedClientAuth(true);
                break;
            case OPTIONAL:
                sslServerSocket.setWantClientAuth(true);
                break;
        }

        return sslServerSocket;
    }

    @Override
    @NotNull2
    public Socket createSocket(String s) throws IOException {
        // Returns an unconnected socket for the caller to connect; the TLS handshake starts on
        // first I/O or on an explicit startHandshake.
        return getClientSocketFactory().createSocket();
    }

    @Override
    @NotNull2
    public Socket createSocket(String s, String s2, int i) throws IOException {
        return getClientSocketFactory().createSocket(s2, i);
    }

    @Override
    @NotNull2
    public Socket createSocket(String s, @NotNull2 InetAddress inetAddress, int i) throws IOException {
        return getClientSocketFactory().createSocket(inetAddress, i);
    }

    @Override
    @NotNull2
    public Socket createSocket(String s, String s2, int i, InetAddress inetAddress, int i2) throws IOException {
        return getClientSocketFactory().createSocket(s2, i, inetAddress, i2);
    }

    @Override
    @NotNull2
    public Socket createSocket(String s, @NotNull2 InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        return getClientSocketFactory().createSocket(inetAddress, i, inetAddress2, i2);
    }

    @Override
    @NotNull2
    public ServerSocket createServerSocket(String s) throws IOException {
        final ClusterSslContext clusterSslContext = this.sslContextProvider.get();
        // The cast holds because an SSLContext's server socket factory creates SSLServerSocket
        // instances. The socket is configured while still unbound and is returned unbound.
        return configureServerSocket((SSLServerSocket) clusterSslContext.getServerSocketFactory().createServerSocket(), clusterSslContext);
    }

    @Override
    @NotNull2
    public ServerSocket createServerSocket(String s, int i) throws IOException {
        final ClusterSslContext clusterSslContext = sslContextProvider.get();
        // Binds to port i with the default backlog.
        return configureServerSocket((SSLServerSocket) clusterSslContext.getServerSocketFactory().createServerSocket(i), clusterSslContext);
    }

    @Override
    @NotNull2
    public ServerSocket createServerSocket(String s, int i, int i2) throws IOException {
        final ClusterSslContext clusterSslContext = sslContextProvider.get();
        // Binds to port i, with i2 as the backlog of pending connections.
        return configureServerSocket((SSLServerSocket) clusterSslContext.getServerSocketFactory().createServerSocket(i, i2), clusterSslContext);
    }

    @Override
    @NotNull2
    public ServerSocket createServerSocket(String s, int i, int i2, InetAddress inetAddress) throws IOException {
        final ClusterSslContext clusterSslContext = sslContextProvider.get();
        // Binds to port i on the given local address, with i2 as the backlog.
        return configureServerSocket((SSLServerSocket) clusterSslContext.getServerSocketFactory().createServerSocket(i, i2, inetAddress), clusterSslContext);
    }
}
