/*
 * Builds two settings objects once per injector, inside the constructor, and the getters hand back
 * those same objects. The request settings take the replica count from the XML `<replication>`
 * element when present, otherwise from the properties. The request timeout always comes from the
 * properties. The transport entity is turned into a UDP or TCP settings object; TCP gets TLS
 * settings only when TLS is enabled.
 */
package config;

import app.cluster.transport.SslConfiguration;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.configuration.entity.cluster.ClusterEntity;
import com.hivemq.configuration.entity.cluster.ClusterTransportEntity;
import com.hivemq.configuration.entity.cluster.transport.ClusterTLSEntity;
import com.hivemq.configuration.entity.cluster.transport.ClusterUdpTransportEntity;
import tcp.TcpConfig;
import transport.TransportConfig;
import udp.UdpConfig;

import javax.inject.Inject;

/**
 * Loads the cluster's settings: those of requests from the node's settings, the replica count from
 * {@code <replication>} if the node's XML configuration has it, and the transport from its
 * {@code <cluster>} section.
 */
@LazySingleton
public class ConfigLoader {

    /**
     * The transport binds here when the configuration names no address.
     */
    private static final String DEFAULT_BIND_ADDRESS = "127.0.0.1";

    private final ClusterSettings config;
    private final TransportConfig transportConfig;

    @Inject
    public ConfigLoader(final ConfigReader configReader, final ClusterEntity clusterEntity) {
        // The ternary only reads cluster.replica-count when `<replication>` is absent.
        // cluster.request-timeout is always read, and a missing key throws
        // IllegalArgumentException. Example: no `<replication>` and cluster.replica-count=2 gives
        // a replica count of 2.
        this.config = new ClusterSettings(clusterEntity.getReplication() != null
                ? clusterEntity.getReplication().getReplicaCount() : configReader.getInt("cluster.replica-count"),
                configReader.getLong("cluster.request-timeout"));
        // getTransport never returns null; with no `<transport>` it yields a TCP entity, so this
        // falls through to TcpConfig.
        this.transportConfig = transportConfig(clusterEntity.getTransport());
    }

    public ClusterSettings getConfig() {
        return config;
    }

    public TransportConfig getTransportConfig() {
        return transportConfig;
    }

    /**
     * Only UDP is tested for; every other transport type takes the TCP branch below.
     */
    private static TransportConfig transportConfig(final ClusterTransportEntity entity) {
        // A transport without a bind address binds to 127.0.0.1.
        final String bindAddress = entity.getBindAddress() != null ? entity.getBindAddress() : DEFAULT_BIND_ADDRESS;
        if (entity instanceof ClusterUdpTransportEntity) {
            final ClusterUdpTransportEntity udp = (ClusterUdpTransportEntity) entity;
            // This UDP branch never reads the TLS settings.
            return new UdpConfig(bindAddress, entity.getBindPort(), entity.getExternalAddress(), entity.getExternalPort(),
                    udp.isMulticastEnabled(), udp.getMulticastAddress(), udp.getMulticastPort());
        }
        final ClusterTLSEntity tls = entity.getClusterTLSEntity();
        // With TLS disabled, null is passed in place of the SSL settings. When enabled, the bind
        // port goes into the SSL settings as well.
        return new TcpConfig(bindAddress, entity.getBindPort(), entity.getExternalAddress(), entity.getExternalPort(),
                tls.isEnabled() ? sslConfiguration(tls, entity.getBindPort()) : null);
    }

    /**
     * Stores of the JDK's default type (which also reads JKS) whose one password opens the store
     * and its key.
     */
    private static SslConfiguration sslConfiguration(final ClusterTLSEntity tls, final int port) {
        // Enum.valueOf maps the mode by constant name, so a mode name missing from
        // SslConfiguration.ClientAuthMode throws IllegalArgumentException here.
        return new SslConfiguration(
                tls.getServerKeystore().getPath(), null, tls.getServerKeystore().getPassword(), null,
                tls.getClientCertificateTruststore().getPath(), null, tls.getClientCertificateTruststore().getPassword(),
                tls.getServerCertificateTruststore().getPath(), null, tls.getServerCertificateTruststore().getPassword(),
                tls.getClientAuthentificationKeystore().getPath(), null,
                tls.getClientAuthentificationKeystore().getPassword(), null,
                port, SslConfiguration.ClientAuthMode.valueOf(tls.getClientAuthMode().name()),
                tls.getProtocols(), tls.getCipherSuites());
    }
}
