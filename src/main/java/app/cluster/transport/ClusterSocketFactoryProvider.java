/*
 * Chooses the jgroups socket factory for cluster transport from the loaded transport
 * configuration. When TCP transport has TLS enabled, it returns the TLS factory from the injected
 * provider; otherwise it returns a new plain DefaultSocketFactory. get() simply delegates to
 * getSocketFactory, which reads the configuration again on every call.
 */
package app.cluster.transport;

import com.google.inject.Inject;

import annotation.NotNull2;

import config.ConfigLoader;

import transport.TransportConfig;

import tcp.TcpConfig;

import javax.inject.Provider;

import org.jgroups.util.DefaultSocketFactory;
import org.jgroups.util.SocketFactory;

public class ClusterSocketFactoryProvider implements Provider {
    @NotNull2 private final ConfigLoader clusterConfig;
    @NotNull2 private final Provider<ClusterSslSocketFactory> socketFactoryProvider;

    @Inject
    ClusterSocketFactoryProvider(
        @NotNull2 ConfigLoader clusterConfig,
        @NotNull2 Provider<ClusterSslSocketFactory> socketFactoryProvider
    ) {
        this.clusterConfig = clusterConfig;
        this.socketFactoryProvider = socketFactoryProvider;
    }

    @NotNull2
    public SocketFactory getSocketFactory() {
        final TransportConfig transportConfig = this.clusterConfig.getTransportConfig();

        // The null check and the type comparison together guard the cast to TcpConfig below. A
        // null configuration, or any type other than TCP, falls through to the plain factory.
        if (transportConfig != null && TransportConfig.TransportType.TCP.equals(transportConfig.getTransportType())) {
            final TcpConfig tcpConfig = (TcpConfig) transportConfig;
            if (tcpConfig.isTlsEnabled()) {
                return this.socketFactoryProvider.get();
            }
        }

        return new DefaultSocketFactory();
    }

    @Override
    @NotNull2
    public Object get() {
        return getSocketFactory();
    }
}
