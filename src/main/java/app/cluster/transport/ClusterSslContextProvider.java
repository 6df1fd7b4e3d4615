/*
 * Builds the pair of SSL contexts for cluster TLS sockets from the TCP transport's
 * SslConfiguration. createSslContext first checks that the transport is TCP with TLS enabled. It
 * then builds key and trust manager factories through SslManagerFactoryBuilder, passes them to
 * Netty's SslContextBuilder with the JDK provider, and unwraps the JDK SSLContext for each side.
 * The server context uses the server key store and the client trust store. The client context uses
 * the optional client key store and the optional server trust store.
 */
package app.cluster.transport;

import com.google.inject.Inject;
import com.google.inject.Provider;

import ssl.SslManagerFactoryBuilder;

import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import annotation.NotNull2;
import annotation.Nullable2;

import app.cluster.transport.SslConfiguration.ClientAuthMode;

import exceptions.ClusterTransportException;

import validation.SslConfigurationException;

import config.ConfigLoader;

import transport.TransportConfig;

import tcp.TcpConfig;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterSslContextProvider implements Provider {
    private static final @NotNull2 Logger LOG = LoggerFactory.getLogger(ClusterSslContextProvider.class);

    @NotNull2 private final ConfigLoader configLoader;
    @NotNull2 private final SslManagerFactoryBuilder sslManagerFactoryBuilder;

    @Inject
    ClusterSslContextProvider(@NotNull2 ConfigLoader configLoader, @NotNull2 SslManagerFactoryBuilder sslManagerFactoryBuilder) {
        this.configLoader = configLoader;
        this.sslManagerFactoryBuilder = sslManagerFactoryBuilder;
    }

    /**
     * Only the TCP-with-TLS path returns a value; every other combination reaches the
     * IllegalStateException at the end, so callers must know TLS is active before asking for a
     * context.
     */
    public ClusterSslContext createSslContext() {
        final TransportConfig.TransportType transportType = this.configLoader.getTransportConfig().getTransportType();
        if (TransportConfig.TransportType.TCP.equals(transportType)) {
            final TcpConfig tcpConfig = (TcpConfig) this.configLoader.getTransportConfig();
            if (tcpConfig.isTlsEnabled()) {
                try {
                    final SslConfiguration sslConfiguration = tcpConfig.getSslConfiguration();

                    // Server side: its own identity comes from the server key store, and
                    // connecting peers' certificates are checked against the client trust store.
                    final SSLContext serverSslContext = createServerContext(
                        sslConfiguration,
                        createServerKeyManagerFactory(sslConfiguration),
                        createClientTrustManagerFactory(sslConfiguration)
                    );
                    // Client side: the key store may be null, in which case this node presents no
                    // certificate, and the server trust store verifies the certificate of the
                    // server it connects to.
                    final SSLContext clientSslContext = createClientContext(
                        sslConfiguration,
                        createClientKeyManagerFactory(sslConfiguration),
                        createServerTrustManagerFactory(sslConfiguration)
                    );

                    // The builders' protocols would reach only engines, not the sockets made from the
                    // contexts, so the server sockets apply them; the server side of each connection
                    // decides the protocol.
                    return new ClusterSslContext(sslConfiguration.getClientAuthMode(), serverSslContext, clientSslContext,
                        sslConfiguration.getProtocols().isEmpty() ? null : sslConfiguration.getProtocols().toArray(new String[0]));
                } catch (final SSLException | SslConfigurationException e) {
                    // The ClusterTransportException is built without the caught exception, so the
                    // original stack trace appears only with debug logging enabled.
                    LOG.error("SSLContext could not be created. {}", e.getMessage() != null ? "Reason: " + e.getMessage() : "");
                    LOG.debug("Original exception was ", e);

                    throw new ClusterTransportException();
                }
            }
        }

        // Reached when the transport is not TCP or TLS is disabled.
        throw new IllegalStateException("no ClusterSSLContext should be created when tls is not active in cluster transport");
    }

    @NotNull2
    private KeyManagerFactory createServerKeyManagerFactory(@NotNull2 SslConfiguration sslConfiguration) {
        // The server key store has no blank-path check, unlike the other three stores, because
        // forServer needs a key manager factory for the server's own certificate.
        return this.sslManagerFactoryBuilder.createKeyManagerFactory(
            sslConfiguration.getServerKeyStorePassword(), sslConfiguration.getServerKeyStorePath(), sslConfiguration.getServerKeyStoreType(), sslConfiguration.getServerKeyStoreAlgorithm()
        );
    }

    @Nullable2
    private KeyManagerFactory createClientKeyManagerFactory(@NotNull2 SslConfiguration sslConfiguration) {
        // A null or blank path yields no client key manager. Such a client can connect to servers
        // whose mode is NONE or OPTIONAL, but not to one that requires a certificate.
        if (StringUtils.isBlank(sslConfiguration.getClientKeyStorePath())) {
            return null;
        }

        return this.sslManagerFactoryBuilder.createKeyManagerFactory(
            sslConfiguration.getClientKeyStorePassword(), sslConfiguration.getClientKeyStorePath(), sslConfiguration.getClientKeyStoreType(), sslConfiguration.getClientKeyStoreAlgorithm()
        );
    }

    @Nullable2 private TrustManagerFactory createClientTrustManagerFactory(SslConfiguration sslConfiguration) {
        final String clientTrustStorePath = sslConfiguration.getClientTrustStorePath();

        // A server that asks for client certificates must have a trust store to check them. For
        // example, OPTIONAL with a blank path throws SslConfigurationException here, which
        // createSslContext logs and turns into ClusterTransportException.
        if (!ClientAuthMode.NONE.equals(sslConfiguration.getClientAuthMode()) && StringUtils.isBlank(clientTrustStorePath)) {
            throw new SslConfigurationException("It is not possible to set ClientAuthentificationMode to REQUIRED or OPTIONAL in the SSL Cluster transport, without supplying a client-certificate-truststore");
        }

        // Only reached with mode NONE; the server context is then built without a trust manager
        // factory.
        if (StringUtils.isBlank(clientTrustStorePath)) {
            return null;
        }

        return sslManagerFactoryBuilder.createTrustManagerFactory(
            sslConfiguration.getClientTrustStorePassword(), sslConfiguration.getClientTrustStorePath(), sslConfiguration.getClientTrustStoreType()
        );
    }

    @Nullable2 private TrustManagerFactory createServerTrustManagerFactory(SslConfiguration sslConfiguration) {
        // A blank or null path gives the client context no trust manager factory from
        // configuration.
        if (StringUtils.isBlank(sslConfiguration.getServerTrustStorePath())) {
            return null;
        }

        return sslManagerFactoryBuilder.createTrustManagerFactory(
            sslConfiguration.getServerTrustStorePassword(), sslConfiguration.getServerTrustStorePath(), sslConfiguration.getServerTrustStoreType()
        );
    }

    private SSLContext createClientContext(SslConfiguration sslConfiguration, KeyManagerFactory clientConfiguration, TrustManagerFactory trustManagerFactory) throws SSLException {
        final SslContextBuilder builder = SslContextBuilder.forClient()
            .sslProvider(SslProvider.JDK)
            .keyManager(clientConfiguration)
            .trustManager(trustManagerFactory)
            .sessionCacheSize(0L);

        // When cipher suites are configured, the session timeout is 0; otherwise the JDK's default
        // suites apply with a 3600-second timeout. SupportedCipherSuiteFilter drops configured
        // suites the JDK does not support instead of failing.
        if (sslConfiguration.getCipherSuites().size() > 0) {
            builder.ciphers(sslConfiguration.getCipherSuites(), SupportedCipherSuiteFilter.INSTANCE)
                .sessionTimeout(0);
        } else {
            builder.ciphers(null, SupportedCipherSuiteFilter.INSTANCE)
                .sessionTimeout(3600);
        }

        // The JDK provider is selected above, so build() returns a JdkSslContext, and the cast
        // unwraps the plain SSLContext that ClusterSslContext needs for its socket factories.
        return ((JdkSslContext) builder.build()).context();
    }

    private SSLContext createServerContext(SslConfiguration sslConfiguration, KeyManagerFactory keyManagerFactory, TrustManagerFactory trustManagerFactory) throws SSLException {
        final SslContextBuilder builder = SslContextBuilder.forServer(keyManagerFactory)
            .sslProvider(SslProvider.JDK)
            .trustManager(trustManagerFactory)
            .sessionCacheSize(0L);

        // Same cipher and timeout rule as the client context, so both sides offer the same suites.
        if (sslConfiguration.getCipherSuites().size() > 0) {
            builder.ciphers(sslConfiguration.getCipherSuites(), SupportedCipherSuiteFilter.INSTANCE)
                .sessionTimeout(0);
        } else {
            builder.ciphers(null, SupportedCipherSuiteFilter.INSTANCE)
                .sessionTimeout(3600);
        }

        return ((JdkSslContext) builder.build()).context();
    }

    @Override
    public Object get() {
        // Each call builds new manager factories and contexts from the current configuration.
        return createSslContext();
    }
}
